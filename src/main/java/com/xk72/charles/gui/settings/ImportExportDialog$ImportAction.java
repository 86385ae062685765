/*
 * Applies the ticked options from the dialog's pending import to the live configuration, then
 * saves it and closes the dialog only when the save succeeds; on failure save has already shown
 * the error and the dialog remains open.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

class ImportExportDialog$ImportAction extends AbstractAction
{
    final ImportExportDialog$MultiSelectListPanel listPanel;
    final ImportExportDialog dialog;

    ImportExportDialog$ImportAction(ImportExportDialog dialog, ImportExportDialog$MultiSelectListPanel listPanel)
    {
        this.dialog = dialog;
        this.listPanel = listPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        List<ConfigurationImportExport$Option<?>> selectedOptions = listPanel.getSelectedOptions();
        // pendingImport is set by the choose-file action, which is also what enables this button.
        ConfigurationImportExport.importConfiguration(dialog.pendingImport, dialog.ctx.getConfiguration(), selectedOptions);
        if(dialog.save())
        {
            ImportExportDialog.close(dialog);
        }
    }
}
