/*
 * Collects a PEM certificate chain and private key, checks them as the user types, and on OK hands
 * a CertificateInfo to the listener. Document listeners on the chain text call back into the
 * panel, and so do those on the key text and the password. Edits to the key or password run
 * checkPrivateKey, which parses the key and compares it with the first stored certificate. The
 * static setCertificates, setError and clearError let code that holds only the panel store a
 * parsed chain and show or hide errors. The error labels are the shared state: any visible one
 * blocks preSave. save reads certificates[0] and privateKey, so it depends on preSave having
 * passed.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.transaction.general.CertificateInfo;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Takes a certificate chain and its private key as PEM text. Each field is checked as it is
 * typed, and OK passes the certificate to the listener.
 */
@SuppressWarnings("serial")
class ImportCertificateHelper$ImportPemPanel extends SettingsPanel {

    /** Decrypts keys with ciphers the default providers may lack. */
    private static final Provider PROVIDER = new BouncyCastleProvider();

    private final ImportCertificateHelper.CertificateSelectedListener listener;
    private final JTextArea chainText = new JTextArea(8, 64);
    private final JTextArea keyText = new JTextArea(8, 64);
    private final JPasswordField keyPassword = new JPasswordField(20);
    /**
     * There is one red label per ErrorType. A label's visibility is the error flag that preSave
     * checks, and its text is the message shown.
     */
    private final Map<ImportCertificateHelper$ImportPemPanel$ErrorType, JLabel> errorLabels = new EnumMap<ImportCertificateHelper$ImportPemPanel$ErrorType, JLabel>(ImportCertificateHelper$ImportPemPanel$ErrorType.class);
    private X509Certificate[] certificates;
    private PrivateKey privateKey;

    ImportCertificateHelper$ImportPemPanel(ImportCertificateHelper.CertificateSelectedListener listener) {
        super("Import PEM Certificate");
        this.listener = listener;

        for (ImportCertificateHelper$ImportPemPanel$ErrorType type : ImportCertificateHelper$ImportPemPanel$ErrorType.values()) {
            final JLabel label = new JLabel();
            label.setForeground(Color.RED);
            errorLabels.put(type, label);
        }

        add(new JLabel("Certificate chain (PEM), starting with the certificate:"));
        add(new JScrollPane(chainText), "grow");
        // With hidemode 3, a hidden label takes no space in the layout.
        add(errorLabels.get(ImportCertificateHelper$ImportPemPanel$ErrorType.CERT_CHAIN), "hidemode 3");
        add(new JLabel("Private key (PEM):"), "gapy u");
        add(new JScrollPane(keyText), "grow");
        add(new JLabel("Private key password, if it is encrypted:"), "split 2");
        add(keyPassword);
        add(errorLabels.get(ImportCertificateHelper$ImportPemPanel$ErrorType.PRIVATE_KEY), "hidemode 3");

        chainText.getDocument().addDocumentListener(new PemChainTextListener(this));
        keyText.getDocument().addDocumentListener(new PrivateKeyTextListener(this));
        // The password also reruns the key check, because an encrypted key can only be read once
        // the right password is typed.
        keyPassword.getDocument().addDocumentListener(new PrivateKeyTextListener(this));
        // Both labels start empty and hidden.
        clearError(ImportCertificateHelper$ImportPemPanel$ErrorType.CERT_CHAIN);
        clearError(ImportCertificateHelper$ImportPemPanel$ErrorType.PRIVATE_KEY);
    }

    /**
     * Reads the key and checks that it belongs to the first certificate of the chain.
     */
    void checkPrivateKey() {
        clearError(ImportCertificateHelper$ImportPemPanel$ErrorType.PRIVATE_KEY);
        // privateKey is reset before parsing, so a key read from earlier text does not survive an
        // edit that breaks it.
        privateKey = null;
        final String text = keyText.getText();
        // Empty key text is not shown as an error. preSave then asks for a key because privateKey
        // is null.
        if (text.trim().isEmpty()) {
            return;
        }
        try {
            privateKey = readPrivateKey(text, keyPassword.getPassword());
        } catch (Exception e) {
            // privateKey stays null and is reported below.
        }
        if (privateKey == null) {
            setError(ImportCertificateHelper$ImportPemPanel$ErrorType.PRIVATE_KEY, "Unable to parse private key");
        } else if (certificates != null && certificates.length > 0 && !matches(privateKey, certificates[0])) {
            setError(ImportCertificateHelper$ImportPemPanel$ErrorType.PRIVATE_KEY, "The private key does not match the certificate");
        }
    }

    @Override
    public boolean preSave() throws SettingsException {
        // The chain is checked before the key, so with both fields empty the user is asked for the
        // chain first.
        if (certificates == null || certificates.length == 0) {
            throw new SettingsException("Certificate Chain", "Please enter the certificate chain in PEM format.");
        }
        if (privateKey == null) {
            throw new SettingsException("Private Key", "Please enter the certificate's private key in PEM format.");
        }
        // By this point both values are present. Any label still visible, such as one saying the
        // key does not match the certificate, blocks saving with its own text.
        for (Map.Entry<ImportCertificateHelper$ImportPemPanel$ErrorType, JLabel> entry : errorLabels.entrySet()) {
            if (entry.getValue().isVisible()) {
                throw new SettingsException(entry.getValue().getText());
            }
        }
        return super.preSave();
    }

    @Override
    public boolean save() {
        // The first certificate is the one the key was matched against. The whole chain is passed
        // along too, and the name shown is the common name of the certificate's subject.
        final X509Certificate certificate = certificates[0];
        listener.certificateSelected(new CertificateInfo(CertificateInfo.commonName(certificate.getSubjectX500Principal()), certificate, privateKey, certificates));
        return true;
    }

    private void clearError(ImportCertificateHelper$ImportPemPanel$ErrorType type) {
        final JLabel label = errorLabels.get(type);
        label.setText("");
        label.setVisible(false);
    }

    private void setError(ImportCertificateHelper$ImportPemPanel$ErrorType type, String message) {
        final JLabel label = errorLabels.get(type);
        label.setText(message);
        label.setVisible(true);
    }

    /**
     * Reads an unencrypted or encrypted PKCS#8 key, or a traditional OpenSSL key pair.
     */
    private static PrivateKey readPrivateKey(String pem, char[] password) throws IOException, GeneralSecurityException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            // Only the first PEM object is read. Text with no PEM block yields null, and a pasted
            // certificate yields an object that is not a key; both reach the final return null.
            Object object = parser.readObject();
            final JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            try {
                // An empty password field gives an empty array, so an encrypted key with no
                // password typed fails to decrypt here.
                if (object instanceof PEMEncryptedKeyPair) {
                    object = ((PEMEncryptedKeyPair)object).decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(PROVIDER).build(password));
                } else if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                    object = ((PKCS8EncryptedPrivateKeyInfo)object).decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(PROVIDER).build(password));
                }
            } catch (Exception e) {
                // Any decryption failure, such as a wrong password, becomes one
                // GeneralSecurityException, which checkPrivateKey reports as a key it cannot
                // parse.
                throw new GeneralSecurityException("Unable to decrypt private key", e);
            }
            // A traditional key arrives as a PEMKeyPair, whether it was plain or just decrypted. A
            // PKCS#8 key arrives as a PrivateKeyInfo in both cases.
            if (object instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair)object).getPrivate();
            } else if (object instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo)object);
            }
            return null;
        }
    }

    /**
     * A key belongs to a certificate when a signature made with it verifies with the certificate.
     */
    private static boolean matches(PrivateKey key, X509Certificate certificate) {
        try {
            // An RSA key gives SHA256withRSA and a DSA key gives SHA256withDSA. EC is renamed, so
            // an EC key gives SHA256withECDSA.
            final String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
            final byte[] data = "certificate key check".getBytes("US-ASCII");
            final Signature signer = Signature.getInstance(algorithm);
            signer.initSign(key);
            signer.update(data);
            final byte[] signature = signer.sign();
            final Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(data);
            // A key from another key pair gives a signature that fails to verify. An unknown
            // algorithm, or a certificate key of a different type, makes a call throw, and the
            // catch turns that into false.
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * setCertificates stores the parsed chain that checkPrivateKey and save read.
     */
    static void setCertificates(ImportCertificateHelper$ImportPemPanel panel, X509Certificate[] certificates) {
        panel.certificates = certificates;
    }

    static void clearError(ImportCertificateHelper$ImportPemPanel panel, ImportCertificateHelper$ImportPemPanel$ErrorType type) {
        panel.clearError(type);
    }

    static void setError(ImportCertificateHelper$ImportPemPanel panel, ImportCertificateHelper$ImportPemPanel$ErrorType type, String message) {
        panel.setError(type, message);
    }
}
