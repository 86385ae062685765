/*
 * A settings panel that lists imported server SSL certificates from the SSL manager's certificate
 * store. Its table model is built on that store, and the panel wires up import and remove buttons,
 * keyboard delete, mouse handling and model and selection listeners. The table panel is wrapped by
 * ImportCertificateHelper's secure store panel, and a component listener attached to it reloads on
 * show. save() does nothing at save time.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.EditableTableModel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.ssl.SSLCertificateStore;
import com.xk72.charles.ssl.SSLManager;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class ServerSSLCertificatesSettingsPanel extends SettingsPanel {
    final ImportCertificateHelper.CertificatesTableModel tableModel;

    /**
     * Create the panel.
     */
    public ServerSSLCertificatesSettingsPanel() {
        // The bundle comes from CharlesContext.getInstance() here because instance fields such as
        // ctx can't be used until the superclass constructor has run.
        super(CharlesContext.getInstance().getBundle().getString("settings.importedSSLCertificates.name"));
        setHelp(ctx.getBundle().getString("settings.importedSSLCertificates.help"));

        final SSLManager sslManager = ctx.getSSLManager();
        final SSLCertificateStore certStore = sslManager.getCertificateStore();

        // The model reads and changes the shared certificate store directly, so the table shows
        // what that store holds.
        tableModel = new ImportCertificateHelper.CertificatesTableModel(certStore);
        JTable table = new ServerSSLCertificatesSettingsPanel$CertificatesTable(this, tableModel);
        UIUtils.configureTable(table);

        table.addMouseListener(new CertificateTableMouseHandler(this, table));

        JComponent certPanel = buildTablePanel(table);
        add(ImportCertificateHelper.createSecureStorePanel(certStore, certPanel), "grow,push");

        // The listener is attached to certPanel, the inner table panel, rather than to the
        // settings panel itself.
        certPanel.addComponentListener(new ReloadOnShowListener(this));
    }

    private JComponent buildTablePanel(final JTable table) {
        TableUtils.setupTable(table);
        // This cast expects the table's model to be a CertificatesTableModel; any other model
        // would throw ClassCastException here.
        final ImportCertificateHelper.CertificatesTableModel rowsTableModel = (ImportCertificateHelper.CertificatesTableModel) table.getModel();
        rowsTableModel.addTableModelListener(new ServerCertTableListener(this, table));

        JPanel panel = new JPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow]", "[][100lp,fill][]"));
        panel.add(FormUtils.createTextArea(ctx.getBundle().getString("settings.importedSSLCertificates.blurb")));
        // The scroll pane's width is fixed from the table's preferred width at the moment this
        // panel is built.
        panel.add(new JScrollPane(table), "push,width " + table.getPreferredSize().width + "px");

        JButton importPEMButton = new JButton(new ServerSSLCertificatesSettingsPanel$ImportPemAction(this, "Import PEM", this, rowsTableModel, table));

        JButton importKeyStoreButton = new JButton(new ServerSSLCertificatesSettingsPanel$ImportP12Action(this, "Import P12", this, rowsTableModel, table));

        final JButton removeCertButton = new JButton(new ServerSSLCertificatesSettingsPanel$RemoveAction(this, "Remove", table));
        // Starts disabled because the new table has no selection yet; the listeners added below
        // track later changes.
        removeCertButton.setEnabled(false);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Delete and Backspace work while the table or
        // one of its children has focus. Both keys map to the same "delete" key.
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "delete");
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
        // The keys call the same Action instance as the Remove button, so both paths remove rows
        // the same way.
        table.getActionMap().put("delete", removeCertButton.getAction());
        table.getSelectionModel().addListSelectionListener(new ServerCertSelectionListener(this, removeCertButton, table));
        table.getModel().addTableModelListener(new ButtonEnablingTableListener(this, removeCertButton, table));

        JPanel buttonPanel = new JPanel(new MigLayout("fill,ins 0", "[center]"));
        buttonPanel.add(importPEMButton, "split,wmin button");
        buttonPanel.add(importKeyStoreButton, "wmin button");
        buttonPanel.add(removeCertButton, "wmin button");
        panel.add(buttonPanel);
        return panel;
    }

    public void updateForm() {
    }

    /**
     * Returns true at the first selected row the model reports as removable. With no selection, or
     * with only non-removable rows, it returns false. This method assumes the model is an
     * EditableTableModel.
     */
    static <T> boolean hasRemovableSelection(JTable table) {
        EditableTableModel<?> tableModel = (EditableTableModel<?>) table.getModel();
        for(int i : table.getSelectedRows()) {
            if (tableModel.isRemovable(i)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean save() {
        return true;
    }
}
