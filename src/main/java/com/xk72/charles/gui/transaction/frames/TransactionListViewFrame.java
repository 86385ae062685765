/*
 * Frame for a List value, using the inherited General, Summary and Chart tabs with
 * TransactionListDetails as the general panel.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.general.TransactionDetailsBase;
import com.xk72.charles.gui.transaction.general.TransactionListDetails;

import java.util.List;

public final class TransactionListViewFrame extends ModelNodeViewFrame {

    public TransactionListViewFrame(NodeSelector selector) {
        super(selector);
    }

    @Override
    public final boolean accepts(final Object value) {
        return value instanceof List;
    }

    @Override
    protected final TransactionDetailsBase createDetailsPanel() {
        // Called from the superclass constructor, so it must not rely on instance fields; the
        // static helper uses none.
        return createGeneralViewer();
    }

    private static TransactionDetailsBase createGeneralViewer() {
        return new TransactionListDetails();
    }
}
