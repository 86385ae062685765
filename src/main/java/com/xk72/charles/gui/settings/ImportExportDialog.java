/*
 * Dialog with Import and Export tabs for moving selected settings between the live configuration
 * and XML files. Each tab holds a MultiSelectListPanel and buttons wired to the action classes;
 * those actions read the shared ctx and pendingImport fields and call back through the static
 * close and createFileChooser accessors. Export offers every known option from the start, while
 * Import stays disabled until a file has been read into pendingImport.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.CertificateFileFilter;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ImportExportDialog extends PackAwareJDialog
{
    private static final Logger logger = Logger.getLogger(ImportExportDialog.class.getName());

    /**
     * Application context; the actions use it to reach the configuration, and save uses it to
     * persist.
     */
    final CharlesContext ctx;
    private final JTabbedPane tabPane = new JTabbedPane();
    /**
     * Set by the choose-file action and read by the import action; null until a file reads
     * successfully, and replaced by each later successful read.
     */
    ConfigurationImportExport.CharlesExport pendingImport;

    public ImportExportDialog(Dialog parent, String title)
    {
        super(parent, title);
        ctx = CharlesContext.getInstance();
        init();
        // Placed after init, because init packs the dialog and so settles its size before centring
        // on the owner.
        setLocationRelativeTo(getOwner());
    }

    public ImportExportDialog(Frame parent, String title)
    {
        super(parent, title);
        ctx = CharlesContext.getInstance();
        init();
        setLocationRelativeTo(getOwner());
    }

    private void init()
    {
        getContentPane().setLayout(FormUtils.createDialogLayout());

        UIUtils.addAquaContainerListener((Container) tabPane);
        tabPane.add("Import", createImportPanel());
        tabPane.add("Export", createExportPanel());
        getContentPane().add(tabPane, "push, grow");

        // Escape pressed anywhere inside the dialog's focused hierarchy runs the action bound
        // below, an ImportExportDialogClosure built for this dialog.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
        getRootPane().getActionMap().put("escape", new ImportExportDialogClosure(this));
        getRootPane().setFocusable(true);

        setResizable(true);
        pack();
    }

    private JPanel createExportPanel()
    {
        JPanel exportPanel = new JPanel(FormUtils.createPanelLayout(null, false));

        final ImportExportDialog$MultiSelectListPanel multiSelectListPanel = new ImportExportDialog$MultiSelectListPanel("export");
        exportPanel.add(multiSelectListPanel, "push");

        // Every known option goes into the list, so the export panel enables and ticks all of them
        // at once.
        List<ConfigurationImportExport$Option<?>> options = new ArrayList<ConfigurationImportExport$Option<?>>();
        for (ConfigurationImportExport$Option<?> option : ConfigurationImportExport.getInstance().getOptions())
        {
            options.add(option);
        }
        multiSelectListPanel.setOptions(options);

        JButton exportButton = new JButton("Export");
        exportButton.addActionListener(new ImportExportDialog$ExportAction(this, multiSelectListPanel));
        exportPanel.add(exportButton, "tag apply");

        JPanel wrapper = new JPanel(new MigLayout("wrap, fill"));
        wrapper.add(exportPanel, "push, grow");
        
        return wrapper;
    }

    private JPanel createImportPanel()
    {
        JPanel importPanel = new JPanel(FormUtils.createPanelLayout(null, false));
        final ImportExportDialog$MultiSelectListPanel multiSelectListPanel = new ImportExportDialog$MultiSelectListPanel("import");

        final JButton importButton = new JButton("Import");
        importButton.addActionListener(new ImportExportDialog$ImportAction(this, multiSelectListPanel));
        // Stays disabled until the choose-file action reads a file, so this button cannot import
        // while pendingImport is null.
        importButton.setEnabled(false);

        JButton chooseFileButton = new JButton("Choose File");
        chooseFileButton.addActionListener(new ImportExportDialog$ChooseFileAction(this, multiSelectListPanel, importButton));

        importPanel.add(chooseFileButton, "tag apply");
        importPanel.add(multiSelectListPanel, "push");
        importPanel.add(importButton, "tag apply");

        JPanel wrapper = new JPanel(new MigLayout("wrap, fill"));
        wrapper.add(importPanel, "push, grow");
        
        return wrapper;
    }

    private JFileChooser createFileChooser()
    {
        JFileChooser fileChooser = FileChooserFactory.getFileChooser();

        // The filter accepts the xml extension, and its description is the dialog title followed
        // by XML Files.
        CertificateFileFilter filter = new CertificateFileFilter();
        filter.addExtension("xml");
        filter.setDescription(getTitle() + " XML Files");
        fileChooser.addChoosableFileFilter(filter);
        return fileChooser;
    }

    /**
     * Persists the context's configuration and returns true; a RuntimeException is logged at
     * warning level, shown in an error dialog and turned into false, which keeps the dialog open
     * for the import action.
     */
    protected boolean save()
    {
        try
        {
            ctx.saveConfig();
            return true;
        }
        catch (RuntimeException ex)
        {
            logger.log(Level.WARNING, ex.toString(), ex);
            ExtendedJOptionPane.showException(this, ex, "Charles Settings", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    private void close()
    {
        dispose();
    }

    // Accessors used by the action classes of this dialog
    static void close(ImportExportDialog dialog)
    {
        // Disposes the dialog; the import and export actions call this only after a successful
        // save or write.
        dialog.close();
    }

    static JFileChooser createFileChooser(ImportExportDialog dialog)
    {
        return dialog.createFileChooser();
    }

}
