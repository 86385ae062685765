/*
 * Menu action that supplies the Import/Export Settings dialog to the base show-dialog action.
 * createDialog builds a new dialog around the main frame on each call, titled Import/Export
 * Settings.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.settings.ImportExportDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Opens the Import/Export Settings dialog.
 */
final class ShowImportExportSettingsAction extends CharlesShowDialogAction {
    private ToolsMenu toolsMenu;
    private CharlesFrame frame;

    ShowImportExportSettingsAction(ToolsMenu toolsMenu, String name, CharlesFrame frame) {
        super(name);
        this.toolsMenu = toolsMenu;
        this.frame = frame;
    }

    @Override
    public Window createDialog(ActionEvent e) {
        return new ImportExportDialog(frame, "Import/Export Settings");
    }
}
