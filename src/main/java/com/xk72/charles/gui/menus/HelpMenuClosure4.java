/*
 * Each call to createDialog builds a new registration window owned by the frame given at
 * construction. The action's name is passed to the superclass constructor.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.frames.RegisterFrame;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Opens the registration dialog.
 */
final class HelpMenuClosure4 extends CharlesShowDialogAction {
    private HelpMenu helpMenu;
    private CharlesFrame frame;

    HelpMenuClosure4(HelpMenu helpMenu, String name, CharlesFrame frame) {
        super(name);
        this.helpMenu = helpMenu;
        this.frame = frame;
    }

    @Override
    public Window createDialog(ActionEvent e) {
        return new RegisterFrame(frame);
    }
}
