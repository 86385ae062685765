/*
 * Editor form for one client certificate row: a host editor for the location, plus a label and two
 * import buttons for the certificate. setValue loads a row into the working fields, and an import
 * reports back through showActualCertificate, which replaces certificate and actualCert. save
 * writes location, certificate and actualCert back into that same row object after preSave has
 * rejected a missing certificate. Edits stay in the working fields until save runs.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.HostEditor;
import com.xk72.charles.gui.transaction.general.CertificateInfo;
import com.xk72.charles.ssl.CertificateConfiguration;

import java.awt.Component;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class ClientSSLCertificatesSettingsPanel$MyFormPanel extends AbstractSettingsFormPanel<ClientSSLCertificatesSettingsPanel$ClientCertificate> {

    private static final String NO_CERT_TEXT = "No Certificate";
    private final HostEditor source;
    private ClientSSLCertificatesSettingsPanel$ClientCertificate value;
    CertificateConfiguration certificate;
    CertificateInfo actualCert;
    final JLabel certificateName;

    public ClientSSLCertificatesSettingsPanel$MyFormPanel(Component parent) {
        super("Edit Client SSL Certificate", parent);

        setHelp(ctx.getBundle().getString("settings.clientSSLCertificates.editor.help"));

        source = new HostEditor(null, false, false);
        add(source.getPanel());

        certificateName = new JLabel();

        JPanel cp = new JPanel(new MigLayout("wrap,fill", "[fill,grow][][]"));
        cp.add(certificateName);
        cp.add(new JButton(new ClientSSLCertificatesSettingsPanel$MyFormPanel$ImportPemAction(this, "Import PEM")), "wmin button");
        cp.add(new JButton(new ClientSSLCertificatesSettingsPanel$MyFormPanel$ImportP12Action(this, "Import P12")), "wmin button");
        add(cp);

        String note = ctx.getBundle().getString("settings.clientSSLCertificates.editor.blurb");
        if (note != null && note.length() > 0)
            add(FormUtils.createTextArea(note), "span,left,growx");
    }

    /**
     * Builds a new configuration named after the subject common name of the imported certificate;
     * null clears both working fields and shows the placeholder text.
     */
    private void showActualCertificate(CertificateInfo ci) {
        actualCert = ci;
        if (ci != null) {
            CertificateConfiguration conf = new CertificateConfiguration();
            // The cast requires the imported certificate to be X.509; any other type throws
            // ClassCastException here.
            conf.setName(CertificateInfo.commonName(((X509Certificate)ci.getCertificate()).getSubjectX500Principal()));
            certificate = conf;
            certificateName.setText(conf.getName());
        } else {
            certificate = null;
            certificateName.setText(NO_CERT_TEXT);
        }
    }

    /**
     * Takes the row's values into the working fields without calling showActualCertificate, so the
     * label shows the configured name even when actualCert is null.
     */
    public void setValue(ClientSSLCertificatesSettingsPanel$ClientCertificate ksv) {
        this.value = ksv;

        certificate = ksv.getCertificate();
        actualCert = ksv.getActualCert();
        source.setLocation(ksv.getLocation());
        certificateName.setText(ksv.getCertificate() != null ? ksv.getCertificate().getName() : NO_CERT_TEXT);
    }

    public ClientSSLCertificatesSettingsPanel$ClientCertificate getValue() {
        return value;
    }

    public boolean preSave() throws SettingsException {
        // Stops a row without a certificate from being saved before the base checks run.
        if (certificate == null) {
            throw new SettingsException("No certificate selected");
        }

        return super.preSave();
    }

    /**
     * Writes into the row passed to setValue, so setValue must have been called first or value is
     * null.
     */
    public boolean save() {
        value.setLocation(source.getLocation());
        value.setCertificate(certificate);
        value.setActualCert(actualCert);
        return true;
    }

    /**
     * Static route into the private method for callers in this package that hold only the panel.
     */
    static void showActualCertificate(ClientSSLCertificatesSettingsPanel$MyFormPanel panel, CertificateInfo ci) {
        panel.showActualCertificate(ci);
    }
}
