/*
 * Loads an export file for importing: the user picks a single file, it is read, the result becomes
 * the dialog's pending import, and the option list is narrowed to what the file contains. The
 * import button is enabled only after a read returns an export, so a failed read never replaces
 * the pending import.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;

class ImportExportDialog$ChooseFileAction extends AbstractAction
{
    final ImportExportDialog$MultiSelectListPanel listPanel;
    private final JButton saveButton;
    final ImportExportDialog dialog;

    ImportExportDialog$ChooseFileAction(ImportExportDialog dialog, ImportExportDialog$MultiSelectListPanel listPanel, JButton saveButton)
    {
        this.dialog = dialog;
        this.listPanel = listPanel;
        this.saveButton = saveButton;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        JFileChooser fileChooser = ImportExportDialog.createFileChooser(dialog);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        if(fileChooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
        {
            ConfigurationImportExport.CharlesExport export = ConfigurationImportExport.getInstance().readExport(fileChooser.getSelectedFile());
            // On a null result nothing changes: the earlier pending import, option list and button
            // state all stay as they were.
            if(export != null)
            {
                dialog.pendingImport = export;
                List<ConfigurationImportExport$Option<?>> options = ConfigurationImportExport.getInstance().listOptions(export);
                listPanel.setOptions(options);
                saveButton.setEnabled(true);
            }
        }
    }
}
