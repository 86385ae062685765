package com.xk72.charles.gui.session.popups;

import com.xk72.charles.tools.LocationSelectingTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Adds the menu's location to the tool's selected locations, switching the tool on for them, or
 * removes it as the item is toggled.
 */
final class SelectingToolItemListener implements ItemListener {

    private AbstractModelNodePopupMenu menu;

    private LocationSelectingTool tool;

    SelectingToolItemListener(AbstractModelNodePopupMenu menu, LocationSelectingTool tool) {
        this.menu = menu;
        this.tool = tool;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        if (event.getStateChange() == ItemEvent.SELECTED) {
            menu.selectLocation(tool);
            // The tool is switched on after the location is added. Deselecting never switches it
            // off here.
            tool.activatePreferSelectedHosts();
        } else {
            menu.deselectLocation(tool);
        }
    }
}
