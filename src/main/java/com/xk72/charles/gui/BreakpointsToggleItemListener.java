/*
 * Passes a toggle's selection to a breakpoints tool, turning it on when the item becomes selected
 * and off on any other state change.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class BreakpointsToggleItemListener implements ItemListener {

    private IBreakpointsTool tool;
    private ToolbarHost window;

    BreakpointsToggleItemListener(ToolbarHost window, IBreakpointsTool tool) {
        this.tool = tool;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        // Any state change other than SELECTED, in practice DESELECTED, deactivates the tool.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            tool.activate(true);
        } else {
            tool.activate(false);
        }

    }

}
