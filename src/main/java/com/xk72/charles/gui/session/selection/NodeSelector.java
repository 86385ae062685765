/*
 * Callback the node list uses to select each node as it is inserted; the second overload takes a
 * find hit instead.
 */
package com.xk72.charles.gui.session.selection;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.model.ModelNode;

public interface NodeSelector {

    public boolean select(ModelNode node);

    public void select(ModelNodeHit nodeHit);
}
