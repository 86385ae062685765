package com.xk72.charles.gui.lib.tree;

import javax.swing.event.TreeModelEvent;

/**
 * Implemented by tree model listeners that also want the model's extra events, those that are not
 * among the TreeModelListener calls.
 */
public interface TreeEventListener {

    /**
     * Receives each extra event of the model as a plain TreeModelEvent.
     */
    void handleEvent(TreeModelEvent event);
}
