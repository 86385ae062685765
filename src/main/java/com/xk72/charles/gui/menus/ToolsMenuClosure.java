/*
 * Tools-menu action that supplies the Publish Gist Settings dialog to the base show-dialog action,
 * wrapping a gist integration panel in a generic settings dialog.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.settings.GistIntegrationSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Opens the Publish Gist Settings dialog.
 */
final class ToolsMenuClosure extends CharlesShowDialogAction {
    private ToolsMenu toolsMenu;
    private CharlesFrame frame;

    ToolsMenuClosure(ToolsMenu toolsMenu, String name, CharlesFrame frame) {
        super(name);
        this.toolsMenu = toolsMenu;
        this.frame = frame;
    }

    @Override
    public Window createDialog(ActionEvent e) {
        // A new GistIntegrationSettingsPanel is created for every dialog, so no panel is shared
        // between openings.
        return new SettingsDialog(frame, "Publish Gist Settings", new GistIntegrationSettingsPanel());
    }
}
