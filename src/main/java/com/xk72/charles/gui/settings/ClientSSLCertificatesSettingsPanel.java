/*
 * Settings page that lists per-host client SSL certificates in a checkable table, with the form
 * panel as the add editor and the certificate store panel wrapped around the content. The
 * constructor fills the table from the configuration. save rebuilds the configured list from the
 * table rows and imports newly picked certificates into the store. It then removes the file and
 * store entries that no row references any more. A checked failure reports an error and returns
 * false.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration$ClientSSLCertificate;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.lib.CheckableTableModel;
import com.xk72.charles.ssl.SSLCertificateStore;
import com.xk72.charles.ssl.SSLManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class ClientSSLCertificatesSettingsPanel extends SettingsPanel {

    /**
     * Working copy of the rows; the configuration is only replaced in save.
     */
    final ClientSSLCertificatesSettingsPanel$MyTableModel tableModel;

    public ClientSSLCertificatesSettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.clientSSLCertificates.name"));

        setHelp(ctx.getBundle().getString("settings.clientSSLCertificates.help"));

        ClientSSLCertificatesConfiguration cc = ctx.getConfiguration().getClientSSLCertificatesConfiguration();

        SSLManager sslManager = ctx.getSSLManager();
        SSLCertificateStore store = sslManager.getCertificateStore();

        JPanel contentPane = new JPanel(new MigLayout("wrap, ins 0, fillx", "[fill]"));
        contentPane.add(FormUtils.createBlurb(ctx.getBundle().getString("settings.clientSSLCertificates.blurb")));

        tableModel = new ClientSSLCertificatesSettingsPanel$MyTableModel();

        SettingsTableEditor<ClientSSLCertificatesSettingsPanel$ClientCertificate> sd = new SettingsTableEditor<ClientSSLCertificatesSettingsPanel$ClientCertificate>(new CheckableTableModel(tableModel), new ClientCertColumnsListener(this));

        sd.setAddHandler(new ClientSSLCertificatesSettingsPanel$MyFormPanel(this));
        sd.setHeight(100);
        applyStringRenderer(sd.getTable());
        sd.addTo(contentPane);

        add(ImportCertificateHelper.createSecureStorePanel(store, contentPane), "grow,push");

        tableModel.setCertificates(cc.getCertificates());

        contentPane.addComponentListener(new CertificatesShownListener(this, cc));
    }

    /**
     * Keeps the table's previous String renderer and hands it to the certificate renderer, which
     * becomes the new default for String cells.
     */
    private void applyStringRenderer(JTable table) {
        TableCellRenderer tcr = table.getDefaultRenderer(String.class);
        final TableCellRenderer tcr0 = tcr;
        table.setDefaultRenderer(String.class, new CertificateCellRenderer(this, tcr0));
    }

    /**
     * Empty because the table is filled once, in the constructor.
     */
    public void updateForm() {
    }

    public boolean save() {
        try {
            ClientSSLCertificatesConfiguration cc = ctx.getConfiguration().getClientSSLCertificatesConfiguration();
            // Aliases of the previous configuration; any still referenced by a row are kept, the rest are deleted
            Set<String> aliasesToDelete = new HashSet<String>();
            // Store aliases are tracked apart from file aliases because they are removed from the
            // certificate store, not the file store.
            Set<String> sAliasesToDelete = new HashSet<String>();
            for (ClientSSLCertificatesConfiguration$ClientSSLCertificate ks : cc.getCertificates()) {
                // An entry without a certificate owns no aliases.
                if (ks.getCertificate() == null)
                    continue;
                if (ks.getCertificate().getFileAlias() != null)
                    aliasesToDelete.add(ks.getCertificate().getFileAlias());
                if (ks.getCertificate().getStoreAlias() != null)
                    sAliasesToDelete.add(ks.getCertificate().getStoreAlias());
            }
            SSLCertificateStore store = ctx.getSSLManager().getCertificateStore();
            List<ClientSSLCertificatesConfiguration$ClientSSLCertificate> newCList = new ArrayList<ClientSSLCertificatesConfiguration$ClientSSLCertificate>();
            for (ClientSSLCertificatesSettingsPanel$ClientCertificate cert : tableModel.getRows()) {
                ClientSSLCertificatesConfiguration$ClientSSLCertificate n = new ClientSSLCertificatesConfiguration$ClientSSLCertificate();
                n.setEnabled(cert.isEnabled());
                n.setLocation(cert.getLocation());
                n.setCertificate(cert.getCertificate());
                if (cert.getCertificate() != null) {
                    if (cert.getActualCert() != null) {
                        // Rows loaded from configuration have no actualCert, so only certificates
                        // imported in this session are written to the store, and the returned
                        // entry's name becomes the store alias. If an import throws, the
                        // configured list has not been replaced yet and nothing is deleted.
                        cert.getCertificate().setStoreAlias(store.importCertificate(cert.getActualCert()).getName());
                    }
                    if (cert.getCertificate().getFileAlias() != null) {
                        // Example: old file aliases {a, b} and rows still using a leave only b to
                        // delete.
                        aliasesToDelete.remove(cert.getCertificate().getFileAlias());
                    }
                    if (cert.getCertificate().getStoreAlias() != null) {
                        // A just-imported alias was never in the set, so removing it has no
                        // effect.
                        sAliasesToDelete.remove(cert.getCertificate().getStoreAlias());
                    }
                }
                newCList.add(n);
            }
            // The new list is installed before any deletion, so if a file removal throws, the new
            // list stays configured while save still returns false.
            cc.setCertificates(newCList);
            for (String alias : aliasesToDelete) {
                ctx.getFileStore().removeFile(alias);
            }
            for (String alias : sAliasesToDelete) {
                try {
                    // Failures here are caught per alias so the remaining store aliases are still
                    // tried and save can still succeed.
                    ctx.getSSLManager().getCertificateStore().removeCertificate(alias);
                } catch (GeneralSecurityException | IOException e) {
                }
            }

        } catch(GeneralSecurityException | IOException e) {
            CharlesContext.getInstance().error("Failed to save certificates", e);
            return false;
        }
        return true;
    }

}
