/*
 * Settings page for choosing a custom root certificate, imported as PEM or PKCS#12, or falling
 * back to the automatically generated one. The import buttons hand this panel and the certificate
 * store to their actions. The remove action clears the pending rootCertificate through
 * setRootCertificate, which also updates the label and the Remove button. save compares the
 * pending value with the one in the proxy configuration. When they differ, it deletes the old
 * certificate's stored file and store entry before recording the new value.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.charles.ssl.SSLCertificateStore;
import com.xk72.charles.ssl.SSLManager;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class RootSSLCertificateSettingsPanel extends SettingsPanel {
    private static final String AUTO_ROOT_CERT_LABEL = "Using automatically generated root certificate";
    private final JLabel certificateName;
    private final JButton removeButton;
    /**
     * Pending choice, where null means the automatically generated root; it reaches the
     * configuration only in save.
     */
    private CertificateConfiguration rootCertificate;

    public RootSSLCertificateSettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.serverSSLCertificates.name"));
        this.setHelp(this.ctx.getBundle().getString("settings.serverSSLCertificates.help"));
        SSLManager sslManager = this.ctx.getSSLManager();
        SSLCertificateStore certStore = sslManager.getCertificateStore();
        JPanel filePanel = new JPanel(new MigLayout("wrap, ins 0, fillx", "[fill]"));
        filePanel.add(FormUtils.createBlurb(this.ctx.getBundle().getString("settings.serverSSLCertificates.blurb")));

        // hidemode 2 gives the Remove button zero size and no gaps while it is hidden.
        JPanel certInfoPanel = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0,hidemode 2", "[fill,grow][][][]"));
        filePanel.add(certInfoPanel);

        // wmin 10 lets the name label shrink to a small width instead of forcing the row wider.
        certInfoPanel.add(this.certificateName = new JLabel(), "wmin 10");
        certInfoPanel.add(new JButton(new RootSSLCertificateSettingsPanel$ImportPemAction(this, "Import PEM", certStore)));
        certInfoPanel.add(new JButton(new RootSSLCertificateSettingsPanel$ImportP12Action(this, "Import P12", certStore)));
        certInfoPanel.add(this.removeButton = new JButton(new RootSSLCertificateSettingsPanel$RemoveAction(this, "Remove")));
        this.add(ImportCertificateHelper.createSecureStorePanel(certStore, filePanel), "grow,push");
        ProxyConfiguration proxyConfiguration = this.ctx.getConfiguration().getProxyConfiguration();
        // This must run after certificateName and removeButton are assigned, because
        // setRootCertificate writes to both.
        this.setRootCertificate(proxyConfiguration.getSSLRootCertificate());
        filePanel.addComponentListener(new SslCertificateShownAdapter(this, proxyConfiguration));
    }

    final void setRootCertificate(CertificateConfiguration cfg) {
        this.rootCertificate = cfg;
        if (this.rootCertificate != null) {
            this.certificateName.setText(this.rootCertificate.getName());
            this.removeButton.setVisible(true);
        } else {
            this.certificateName.setText(AUTO_ROOT_CERT_LABEL);
            this.removeButton.setVisible(false);
        }
    }

    @Override
    public boolean save() {
        ProxyConfiguration config = this.ctx.getConfiguration().getProxyConfiguration();
        CertificateConfiguration oldRootCert = config.getSSLRootCertificate();
        // The comparison is by reference, so a different object counts as a change even if it
        // describes the same certificate; null on both sides does nothing.
        if (this.rootCertificate != oldRootCert) {
            // With no old certificate nothing is deleted; each alias is removed only when it is
            // present.
            if (oldRootCert != null) {
                if (oldRootCert.getFileAlias() != null) {
                    this.ctx.getFileStore().removeFile(oldRootCert.getFileAlias());
                }
                if (oldRootCert.getStoreAlias() != null) {
                    try {
                        // Failures while removing from the store are swallowed, and the new value
                        // is still written to the configuration.
                        this.ctx.getSSLManager().getCertificateStore().removeCertificate(oldRootCert.getStoreAlias());
                    } catch (GeneralSecurityException | IOException generalSecurityException) {
                    }
                }
            }
            config.setSSLRootCertificate(this.rootCertificate);
        }
        return true;
    }
}
