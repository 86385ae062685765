package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Escape action: closes the dialog without importing or saving anything.
 */
class ImportExportDialogClosure extends AbstractAction
{
    final ImportExportDialog dialog;

    ImportExportDialogClosure(ImportExportDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Nothing read into pendingImport is applied here; only the Import action applies it.
        ImportExportDialog.close(dialog);
    }
}
