/*
 * Exports the ticked settings to an XML file: the selected options are copied from the live
 * configuration into a new export object, the user is asked where to save, and the dialog closes
 * once the write succeeds.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

class ImportExportDialog$ExportAction extends AbstractAction
{
    final ImportExportDialog$MultiSelectListPanel listPanel;
    final ImportExportDialog dialog;

    ImportExportDialog$ExportAction(ImportExportDialog dialog, ImportExportDialog$MultiSelectListPanel listPanel)
    {
        this.dialog = dialog;
        this.listPanel = listPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        List<ConfigurationImportExport$Option<?>> selectedOptions = listPanel.getSelectedOptions();
        ConfigurationImportExport.CharlesExport export = new ConfigurationImportExport.CharlesExport();
        // The export is filled before the chooser opens, so if the user cancels, that work is
        // simply dropped and nothing is written.
        ConfigurationImportExport.exportConfiguration(dialog.ctx.getConfiguration(), export, selectedOptions);

        final JFileChooser fileChooser = ImportExportDialog.createFileChooser(dialog);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        Collection<ConfigurationImportExport$Option<?>> options = listPanel.getSelectedOptions();
        // With exactly one option ticked, say one whose display name is Proxies, the suggested
        // file is Proxies.xml; with zero or several ticked, the fixed default name plus .xml is
        // used.
        final String defaultFileName = options.size() == 1 ? options.iterator().next().getDisplayName() : "Charles Settings";
        fileChooser.setSelectedFile(new File(defaultFileName + ".xml"));

        if(fileChooser.showSaveDialog(dialog) == JFileChooser.APPROVE_OPTION)
        {
            File fileToExportTo = fileChooser.getSelectedFile();
            // A name without the suffix gets .xml appended in the same folder, so backup becomes
            // backup.xml; the match is case-sensitive.
            if(!fileToExportTo.getName().endsWith(".xml"))
            {
                fileToExportTo = new File(fileToExportTo.getParentFile(), fileToExportTo.getName() + ".xml");
            }

            // If the write reports failure the dialog stays open.
            if(ConfigurationImportExport.writeExport(export, fileToExportTo))
            {
                ImportExportDialog.close(dialog);
            }
        }
    }
}
