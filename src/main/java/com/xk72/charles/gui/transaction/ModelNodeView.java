package com.xk72.charles.gui.transaction;

import com.xk72.charles.model.ModelNode;

import java.awt.Component;

/**
 * A tab showing one or more model nodes at once (overview, summary, chart, WebSocket messages).
 * Its component carries the viewer under the client property "myClientProperty".
 */
public interface ModelNodeView {

    /** Returns the component shown in the tab */
    Component getComponent();

    /** Returns the title of the tab */
    String getTitle();

    /** Shows the given nodes, replacing whatever was shown before */
    void setNodes(ModelNode[] nodes);

    /** Empties the view */
    void clear();

    /** Returns whether the tab should be offered */
    boolean isAvailable();
}
