package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

/**
 * One side of a transaction tab, such as the request or response panel, or both in a split pane.
 */
public interface TransactionComponent {

    /** Returns the component shown for this side */
    Component getComponent();

    /** Returns the title of the tab */
    String getTitle();

    /** Shows the given nodes */
    void setNodes(ModelNode[] nodes);

    /** Shows the given find hit, selecting the viewer that holds it */
    void setNodeHit(ModelNodeHit nodeHit);

    /** Clears what is shown and any state kept for it */
    void reset();

    /** Returns whether pending edits are valid, so the panel may be left */
    boolean isValid();
}
