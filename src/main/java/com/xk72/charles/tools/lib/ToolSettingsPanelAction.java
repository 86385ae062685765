package com.xk72.charles.tools.lib;

import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.tools.gui.CharlesGUITool;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Opens a tool's settings panel in a settings dialog over the active window. While the dialog is
 * showing, the action brings it to the front instead of opening another.
 */
public class ToolSettingsPanelAction extends CharlesShowDialogAction {

    private final CharlesGUITool tool;
    private final boolean modal;

    public ToolSettingsPanelAction(CharlesGUITool tool, boolean modal) {
        super(tool.getSettingsPanelActionName());
        this.tool = tool;
        this.modal = modal;
    }

    /**
     * Shows nothing for a tool without a settings panel.
     */
    @Override
    public Window createDialog(ActionEvent e) {
        if (!tool.hasSettingsPanel()) {
            return null;
        }
        // The active window may itself be a dialog; making it the owner keeps the new dialog above
        // it.
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        SettingsDialog dialog;
        if (owner instanceof Dialog) {
            dialog = new SettingsDialog((Dialog) owner, tool.getSettingsPanel());
        } else {
            dialog = new SettingsDialog((Frame) owner, tool.getSettingsPanel());
        }
        // A modal dialog blocks input to other windows until it is closed; the tools' menu action
        // passes true.
        dialog.setModal(modal);
        return dialog;
    }
}
