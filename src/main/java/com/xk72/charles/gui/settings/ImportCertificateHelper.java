package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.transaction.general.CertificateInfo;
import com.xk72.charles.lib.CertificateFileFilter;
import com.xk72.charles.ssl.SSLCertificateStore;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Imports certificates with their private keys from PEM text or PKCS#12 files, and guards panels
 * that need the secure store behind its create and unlock prompts.
 */
public final class ImportCertificateHelper {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.settings.ImportCertificateHelper");

    /**
     * Only static members; no instances are made.
     */
    private ImportCertificateHelper() {
    }

    /**
     * Told of a certificate, with its key and chain, that the user has chosen to import.
     */
    interface CertificateSelectedListener {
        void certificateSelected(CertificateInfo certificate);
    }

    /**
     * Asks for a certificate chain and private key in PEM form; OK passes them to the listener.
     */
    static void importPemCertificate(final Component parent, final CertificateSelectedListener listener) {
        final ImportCertificateHelper$ImportPemPanel panel = new ImportCertificateHelper$ImportPemPanel(listener);
        // The panel's own title becomes the dialog title. The listener goes to the panel and is
        // not called here.
        new SettingsDialog$SubSettingsDialog(parent, panel.getTitle(), panel).setVisible(true);
    }

    /**
     * Asks for a PKCS#12 file and its password, and passes each certificate with a key in it to the
     * listener.
     */
    static void importPkcs12(final Component parent, final CertificateSelectedListener listener) {
        final JFileChooser fileChooser = FileChooserFactory.getFileChooser();
        final CertificateFileFilter filter = new CertificateFileFilter();
        // Both .p12 and .pfx name PKCS#12 files. Setting the filter as current as well as
        // choosable makes it the one selected when the chooser opens.
        filter.addExtension("p12");
        filter.addExtension("pfx");
        filter.setDescription("PKCS#12 Files");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Cancelling or a chooser error returns without calling the listener.
        if (fileChooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        final File file = fileChooser.getSelectedFile();
        // The password prompt needs an owner: the parent itself when it is a window, otherwise its
        // window ancestor. Only a Dialog owner is passed on; a Frame, or no window at all, gives
        // null.
        final Window window = parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent);
        // The password prompt names the file; the password is never remembered for an imported file.
        final Collection<CertificateInfo> certificates = CharlesContext.getInstance().getSSLManager().getBrowser().loadCertificates(file, file.getName(), "import the certificate", false, window instanceof Dialog ? (Dialog)window : null);
        // A null result calls the listener for nothing. Otherwise every certificate is passed on
        // separately, in the collection's order.
        if (certificates != null) {
            for (final CertificateInfo certificate : certificates) {
                listener.certificateSelected(certificate);
            }
        }
    }

    /**
     * Shows the content only while the store is unlocked; otherwise a message with buttons to
     * create or unlock the store takes its place.
     */
    static JComponent createSecureStorePanel(final SSLCertificateStore store, final JComponent content) {
        // One column that fills the width. The store panel row keeps its height while the content
        // row takes the rest.
        final JPanel panel = new JPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow]", "[][fill,grow]"));

        final JPanel storePanel = new JPanel(FormUtils.createZeroInsetLayout(null, false, false));
        final JTextArea messageArea = FormUtils.createTextArea("");
        storePanel.add(messageArea);

        final JButton unlockButton = new JButton("Unlock");
        final JButton importButton = new JButton("Import");
        final JButton createButton = new JButton("Create");
        unlockButton.addActionListener(e -> store.unlock());
        // Certificates are imported into the unlocked store, so Import unlocks it first; the
        // content then offers the import.
        importButton.addActionListener(e -> store.unlock());
        // A failed create is logged and shown to the user; nothing else here changes.
        createButton.addActionListener(e -> {
            try {
                store.create();
            } catch (GeneralSecurityException | IOException ex) {
                logger.log(Level.WARNING, "Failed to create the secure store", ex);
                CharlesContext.getInstance().error("Secure Store", "Failed to create the Charles Secure Store: " + ex.getMessage(), ex);
            }
        });
        final JPanel buttonPanel = new JPanel(new MigLayout("fill,ins 0", "[center]"));
        buttonPanel.add(createButton, "split,wmin button");
        buttonPanel.add(unlockButton, "wmin button");
        buttonPanel.add(importButton, "wmin button");
        storePanel.add(buttonPanel);

        // With hidemode 3 a hidden component takes no space and leaves no gap, so whichever of the
        // two is visible gets the whole area.
        panel.add(storePanel, "hidemode 3");
        panel.add(content, "hidemode 3, grow, push");

        final SecureStoreStateView view = new SecureStoreStateView(messageArea, storePanel, content, unlockButton, importButton, createButton);
        // The current state is applied before the listener is added, so the panel is right from
        // the start.
        view.stateChanged(store.getState());
        store.addStoreStateListener(view);
        return panel;
    }

    /**
     * Reads every X.509 certificate in the stream, in order; PEM and DER are both read.
     */
    static X509Certificate[] readCertificates(final InputStream in) throws CertificateException {
        // Example: a PEM file holding a leaf and then its issuer gives a two-element array with
        // the leaf first. The X.509 factory yields X509Certificate objects, so the typed array
        // accepts them.
        final Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
        return certificates.toArray(new X509Certificate[certificates.size()]);
    }

    /**
     * The certificates with keys in the secure store. Adding a row imports it into the store and
     * removing one deletes it from the store. Column -1 yields the whole CertificateInfo.
     */
    static class CertificatesTableModel extends AbstractRowsTableModel<CertificateInfo> {

        private final SSLCertificateStore store;

        CertificatesTableModel(final SSLCertificateStore store) {
            this.store = store;
        }

        /**
         * Re-reads the store; a locked store shows no rows.
         */
        void reload() {
            // Starts empty, so a locked store or a failed read clears the table instead of keeping
            // stale rows.
            List<CertificateInfo> certificates = new ArrayList<CertificateInfo>();
            if (store.getState() == SSLCertificateStore.State.UNLOCKED) {
                try {
                    certificates = new ArrayList<CertificateInfo>(store.getCertificates());
                } catch (GeneralSecurityException e) {
                    // A read failure is only logged; the user just sees no rows.
                    logger.log(Level.WARNING, "Failed to read the secure store", e);
                }
            }
            setRows(certificates);
        }

        public int getColumnCount() {
            // Column -1 is not counted here; it is only reachable through getValueAt.
            return 2;
        }

        @Override
        public String getColumnName(final int column) {
            // Every column other than 0 is named "Issuer".
            return column == 0 ? "Name" : "Issuer";
        }

        public Object getValueAt(final int row, final int column) {
            final CertificateInfo info = rows.get(row);
            switch (column) {
                case -1:
                    return info;
                case 0:
                    // For an X.509 certificate this is the subject's common name, otherwise the
                    // entry's name. The Issuer column is null for entries that are not X.509.
                    return info.getCertificate() instanceof X509Certificate ? CertificateInfo.commonName(((X509Certificate)info.getCertificate()).getSubjectX500Principal()) : info.getName();
                case 1:
                    return info.getCertificate() instanceof X509Certificate ? CertificateInfo.commonName(((X509Certificate)info.getCertificate()).getIssuerX500Principal()) : null;
                default:
                    return null;
            }
        }

        public CertificateInfo newRow() {
            return new CertificateInfo();
        }

        /**
         * Imports the certificate into the store; returns -1 when the store refuses it.
         */
        public int addRow(final CertificateInfo row) {
            final CertificateInfo stored;
            try {
                // The entry the store returns, not the argument, becomes the row, so the table
                // shows what the store holds.
                stored = store.importCertificate(row);
            } catch (GeneralSecurityException | IOException e) {
                logger.log(Level.WARNING, "Failed to import certificate", e);
                CharlesContext.getInstance().error("Import Certificate", "Failed to import the certificate into the Charles Secure Store: " + e.getMessage(), e);
                return -1;
            }
            // Importing the same certificate again finds its entry already there.
            for (int i = 0; i < rows.size(); i++) {
                // Rows match by entry name alone. A match returns its index and adds no second
                // row.
                if (rows.get(i).getName().equals(stored.getName())) {
                    return i;
                }
            }
            return super.addRow(stored);
        }

        /**
         * Deletes the entry from the store; a failure is reported and its row kept.
         */
        @Override
        public void removeRow(final int row) {
            try {
                // The store is changed first, and the row goes only once that succeeds, so the
                // table never drops an entry the store still holds.
                store.removeCertificate(rows.get(row).getName());
                super.removeRow(row);
            } catch (GeneralSecurityException | IOException e) {
                logger.log(Level.WARNING, "Failed to remove certificate", e);
                CharlesContext.getInstance().error("Remove Certificate", "Failed to remove the certificate from the Charles Secure Store: " + e.getMessage(), e);
            }
        }
    }
}
