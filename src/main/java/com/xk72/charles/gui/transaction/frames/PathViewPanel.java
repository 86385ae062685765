/*
 * A node view frame for Path selections: accepts takes only Path data, and createDetailsPanel
 * supplies a new PathDetails on each call, which fills host, path and notes rows.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.general.NodeTreeDetails;
import com.xk72.charles.gui.transaction.general.TransactionDetailsBase;
import com.xk72.charles.model.Path;

public final class PathViewPanel extends ModelNodeViewFrame
{
    public PathViewPanel(NodeSelector selector)
    {
        super(selector);
    }

    @Override
    public final boolean accepts(Object data)
    {
        // A null argument yields false, since instanceof rejects null.
        return data instanceof Path;
    }

    private static NodeTreeDetails createGeneralPanel()
    {
        return new com.xk72.charles.gui.transaction.general.PathDetails();
    }

    @Override
    protected final TransactionDetailsBase createDetailsPanel()
    {
        return new com.xk72.charles.gui.transaction.general.PathDetails();
    }
}
