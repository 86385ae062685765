package com.xk72.charles.gui.session.popups;

import com.xk72.charles.tools.LocationUsingTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Opens the tool's rule for the menu's location when the item is chosen, whichever way it toggles.
 */
final class LocationToolItemListener implements ItemListener {

    private AbstractModelNodePopupMenu menu;

    private LocationUsingTool tool;

    LocationToolItemListener(AbstractModelNodePopupMenu menu, LocationUsingTool tool) {
        this.menu = menu;
        this.tool = tool;
    }

    /**
     * The state change is never read, so both checking and unchecking open the tool.
     */
    @Override
    public final void itemStateChanged(ItemEvent event) {
        menu.useLocation(tool);
    }
}
