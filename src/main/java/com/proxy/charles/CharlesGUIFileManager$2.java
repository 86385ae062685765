/*
 * Menu action that shows a multi-selection file chooser offering each of the GuiFileManager's ten
 * session formats plus one combined filter, then passes the chosen files to the manager's
 * loadAll(). The combined filter gathers the extensions of all ten formats and is added first and
 * selected by default. A failure is logged at WARNING to the manager's logger and shown to the
 * user as an "Import Failed" alert over the active window.
 */
package com.proxy.charles;

import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.CertificateFileFilter;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JFileChooser;

class CharlesGUIFileManager$2 extends CharlesAction {
    /**
     * Supplies both the format filters shown in the chooser and the loadAll() call that receives
     * the chosen files.
     */
    final GuiFileManager fileManager;

    CharlesGUIFileManager$2(GuiFileManager fileManager, String name, String description) {
        super(name, description);
        this.fileManager = fileManager;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        JFileChooser chooser = FileChooserFactory.getFileChooser();
        // Collects the extensions of every format into one filter, so files of any supported type
        // are visible together.
        CertificateFileFilter filter = new CertificateFileFilter();
        filter.addFormat(fileManager.chlsFormat.getExtensions());
        filter.addFormat(fileManager.legacyFormat.getExtensions());
        filter.addFormat(fileManager.csvFormat.getExtensions());
        filter.addFormat(fileManager.traceFormat.getExtensions());
        filter.addFormat(fileManager.jsonDumpFormat.getExtensions());
        filter.addFormat(fileManager.xmlFormat.getExtensions());
        filter.addFormat(fileManager.jsonSessionFormat.getExtensions());
        filter.addFormat(fileManager.harFormat.getExtensions());
        filter.addFormat(fileManager.sazFormat.getExtensions());
        filter.addFormat(fileManager.pcapFormat.getExtensions());
        filter.setDescription("All Available");
        filter.setAcceptsAll(false);
        chooser.addChoosableFileFilter(filter);
        chooser.addChoosableFileFilter(fileManager.chlsFormat);
        chooser.addChoosableFileFilter(fileManager.legacyFormat);
        chooser.addChoosableFileFilter(fileManager.csvFormat);
        chooser.addChoosableFileFilter(fileManager.traceFormat);
        chooser.addChoosableFileFilter(fileManager.jsonDumpFormat);
        chooser.addChoosableFileFilter(fileManager.xmlFormat);
        chooser.addChoosableFileFilter(fileManager.jsonSessionFormat);
        chooser.addChoosableFileFilter(fileManager.harFormat);
        chooser.addChoosableFileFilter(fileManager.sazFormat);
        chooser.addChoosableFileFilter(fileManager.pcapFormat);
        // Preselects the combined filter; the single-format filters stay available in the
        // chooser's list.
        chooser.setFileFilter(filter);
        // Several files may be chosen at once, and all are passed to loadAll together.
        chooser.setMultiSelectionEnabled(true);
        // Only APPROVE_OPTION loads files; cancelling or a dialog error returns another value and
        // nothing happens. The active window may be null, in which case Swing shows the dialog
        // without a parent.
        int result = chooser.showOpenDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
        if (result == JFileChooser.APPROVE_OPTION) {
            try {
                fileManager.loadAll(chooser.getSelectedFiles());
            } catch (Exception e) {
                // The full exception goes to the log, while the alert shows only the text built by
                // ErrorMessages.describe().
                GuiFileManager.LOG.log(Level.WARNING, "Import Failed", e);
                ExtendedJOptionPane.showAlert(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), com.xk72.charles.lib.ErrorMessages.describe(e), "Import Failed", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        }
    }

}
