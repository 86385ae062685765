/*
 * Menu action that supplies the Profiles dialog to the base show-dialog action. createDialog
 * builds a new Profiles dialog around the main frame on each call.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.settings.ProfilesDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Opens the Profiles dialog.
 */
final class ShowProfilesAction extends CharlesShowDialogAction {
    private ToolsMenu toolsMenu;
    private CharlesFrame frame;

    ShowProfilesAction(ToolsMenu toolsMenu, String name, CharlesFrame frame) {
        super(name);
        this.toolsMenu = toolsMenu;
        this.frame = frame;
    }

    @Override
    public Window createDialog(ActionEvent e) {
        return new ProfilesDialog(frame, "Profiles");
    }
}
