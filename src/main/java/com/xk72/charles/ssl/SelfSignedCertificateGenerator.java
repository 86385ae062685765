/*
 * Creates a new 2048-bit RSA key pair and a self-signed CA certificate for it, then writes the
 * result to whichever of three outputs have been set. These are a key store file holding the
 * private key and certificate, a PEM text file, and a raw DER file. The setters configure the
 * outputs and the password, and generate reads them, so they must be called first. When no common
 * name is set, generate builds one from the current date and the machine's host name. Any failure
 * propagates out of generate unchecked and undeclared, and outputs written earlier in the same
 * call are left in place.
 */
package com.xk72.charles.ssl;

import com.xk72.util.StringUtils;
import com.xk72.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class SelfSignedCertificateGenerator {
    private static final String BEGIN_CERT_MARKER = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT_MARKER = "-----END CERTIFICATE-----";

    private String commonName;
    private File keyStoreFile;
    private File derFile;
    private File pemFile;
    /**
     * The same password initializes the in-memory key store, protects the private key entry and
     * secures the stored file.
     */
    private char[] password;

    private String getCommonName() {
        return commonName;
    }

    private void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    private File getKeyStoreFile() {
        return keyStoreFile;
    }

    public void setKeyStoreFile(File keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    private File getDerFile() {
        return derFile;
    }

    public void setDerFile(File derFile) {
        this.derFile = derFile;
    }

    private File getPemFile() {
        return pemFile;
    }

    public void setPemFile(File pemFile) {
        this.pemFile = pemFile;
    }

    private char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public void generate() {
        try {
            // Registering the Bouncy Castle provider lets the "BC" lookups for the signer and the
            // converter succeed; if it is already installed, addProvider leaves the provider list
            // unchanged.
            Security.addProvider(new BouncyCastleProvider());

            final SecureRandom random = new SecureRandom();
            random.nextInt();

            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream creates an empty key store, which is required before
            // entries can be set on it.
            keyStore.load(null, getPassword());

            final Certificate[] certificates = new Certificate[1];
            final String hostname = getDefaultHostName();

            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(2048);
            final KeyPair keyPair = keyPairGenerator.generateKeyPair();

            String commonName = getCommonName();
            if (commonName == null) {
                // The default name has the form "Charles Proxy CA (day abbreviated-month year,
                // hostname)", and the host name part is omitted when it cannot be found.
                commonName = "Charles Proxy CA (" + new SimpleDateFormat("d MMM yyyy").format(new Date()) + (hostname != null ? ", " + hostname : "") + ")";
            }
            // Common names are bounded at 64 characters, so a name of 80 characters keeps only its
            // first 64.
            commonName = commonName.substring(0, Math.min(64, commonName.length()));
            // Commas in the name are escaped so they stay inside the CN value instead of starting
            // a new name component; for example, "A, B" becomes "CN=A\, B".
            String d = "CN=" + StringUtils.replace(commonName, ",", "\\,") +
                       ", OU=https://vendor.example/ssl, O=Example Software, L=Example City, ST=Example State, C=US";
            
            X500Name issuerDN = new X500Name(d);
            // The subject is the same as the issuer, which is what makes the certificate
            // self-signed.
            X500Name subjectDN = issuerDN;

            Calendar gmtCalendar = Calendar.getInstance();
            gmtCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            // clear() resets every field, including the time of day, so the start of validity
            // falls exactly at midnight UTC and not at the current clock time.
            gmtCalendar.clear();
            gmtCalendar.set(2000, Calendar.JANUARY, 1);

            // The serial number is the current time in milliseconds. The added 920160000000 ms
            // equals 10650 days, so the certificate stays valid for roughly 29 years from now.
            final JcaX509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(
                    issuerDN,
                    BigInteger.valueOf(System.currentTimeMillis()),
                    gmtCalendar.getTime(),
                    new Date(System.currentTimeMillis() + 920160000000L),
                    subjectDN,
                    keyPair.getPublic()
            );
            JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
            // The critical basic constraints mark the certificate as a CA, and the critical key
            // usage allows certificate signing only.
            certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            // A non-critical extension holds a printable-string notice explaining where this root
            // certificate came from.
            certificateBuilder.addExtension(new ASN1ObjectIdentifier("2.16.840.1.113730.1.13"), false, new DERPrintableString("This Root certificate was generated by Charles Proxy for SSL Proxying. If this certificate is part of a certificate chain, this means that you're browsing through Charles Proxy with SSL Proxying enabled for this website. Please see http://vendor.example/ssl for more information."));
            certificateBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign));
            certificateBuilder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(keyPair.getPublic()));

            // The certificate is signed with its own private key, using SHA-256 with RSA through
            // the Bouncy Castle provider.
            final JcaContentSignerBuilder signBuilder = new JcaContentSignerBuilder("SHA256WITHRSA").setProvider("BC");
            final X509CertificateHolder certHolder = certificateBuilder.build(signBuilder.build(keyPair.getPrivate()));

            final JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter().setProvider("BC");
            final X509Certificate certificate = certificateConverter.getCertificate(certHolder);
            
            PrivateKey private1 = keyPair.getPrivate();
            // The chain stored with the private key has a single element, because a self-signed
            // certificate is its own chain.
            certificates[0] = certificate;

            // Each output is written only when its file is set, in the order key store, PEM, DER.
            if (keyStoreFile != null) {
                saveKeyStore(keyStore, certificates, private1, getKeyStoreFile(), getPassword());
            }
            if (pemFile != null) {
                writePemCertificate(certificate, pemFile);
            }
            if (derFile != null) {
                writeDerCertificate(certificate, derFile);
            }
        } 
        catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    /**
     * Tries the HOSTNAME environment variable, then COMPUTERNAME, and then the trimmed output of
     * /bin/hostname. It returns null when all three fail, since an IOException from running the
     * command is ignored.
     */
    private static String getDefaultHostName() {
        String hostname = System.getenv("HOSTNAME");
        if (hostname == null) {
            hostname = System.getenv("COMPUTERNAME");
        }
        if (hostname == null) {
            Process p;
            try {
                p = Runtime.getRuntime().exec("/bin/hostname");
                // Closing the child's standard input gives it end of input right away.
                p.getOutputStream().close();
                hostname = FileUtils.readString(p.getInputStream(), "UTF-8");
                hostname = hostname.trim();
                p.destroy();
            } catch (IOException ignored) {
            }
        }
        return hostname;
    }

    static void writeDerCertificate(X509Certificate x509Certificate, File file) throws IOException, CertificateEncodingException {
        byte[] certBuffer = x509Certificate.getEncoded();
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(certBuffer);
        }
    }
    
    /**
     * Writes the DER bytes as MIME Base64, which wraps at 76 characters per line with CRLF breaks,
     * between the standard BEGIN and END CERTIFICATE lines.
     */
    static void writePemCertificate(X509Certificate x509Certificate, File file) throws IOException, CertificateEncodingException {
        byte[] certBuffer = x509Certificate.getEncoded();
        try (FileOutputStream f = new FileOutputStream(file); PrintStream printer = new PrintStream(f)) {
            printer.println(BEGIN_CERT_MARKER);
            String certStr = Base64.getMimeEncoder().encodeToString(certBuffer);
            printer.println(certStr);
            printer.println(END_CERT_MARKER);
        }
    }
    
    private static void saveKeyStore(KeyStore keyStore, Certificate[] certificates, PrivateKey privateKey, File keyStoreFile, char[] password) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The key entry is stored under the fixed alias "charles", with the password protecting
        // both the key and the key store file.
        keyStore.setKeyEntry("charles", privateKey, password, certificates);
        try (FileOutputStream f = new FileOutputStream(keyStoreFile)) {
            keyStore.store(f, password);
        }
    }

    /**
     * The cast to T is erased, so checked exceptions escape generate without being declared. The
     * method never returns; its return type only allows the "throw sneakyThrow(tr)" form.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable tr) throws T {
        throw (T) tr;
    }
}
