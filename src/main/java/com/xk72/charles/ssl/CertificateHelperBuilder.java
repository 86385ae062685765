/*
 * Computes three uppercase hex strings for one certificate and wraps them in a ProfileData: the
 * SHA-1 digest of the whole encoding, the encoded subject name with its first three bytes dropped,
 * and the full DER encoding. The certificate is set through setCertificate or withCertificate
 * before createHelper is called. Every failure, checked or not, leaves createHelper and sha1Hex
 * unchanged and undeclared.
 */
package com.xk72.charles.ssl;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Hex;

/**
 * Builds a ProfileData holding the uppercase hex SHA-1 fingerprint, subject and DER encoding of a
 * certificate.
 */
public final class CertificateHelperBuilder {
    private Certificate certificate;

    private Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    public CertificateHelperBuilder withCertificate(Certificate certificate) {
        setCertificate(certificate);
        return this;
    }

    public ProfileData createHelper() {
        try {
            final X509Certificate x509Certificate = (X509Certificate) getCertificate();
            
            final String sh1 = sha1Hex(getCertificate()).toUpperCase();
            // Hex.toHexString(bytes, 3, length - 3) encodes the subject's encoded bytes from
            // offset 3 to the end, so the first three bytes are left out.
            final String name = Hex.toHexString(x509Certificate.getSubjectX500Principal().getEncoded(), 3, x509Certificate.getSubjectX500Principal().getEncoded().length - 3).toUpperCase();
            final String certHex = Hex.toHexString(x509Certificate.getEncoded()).toUpperCase();

            return new ProfileData(sh1, name, certHex);
        } 
        catch (Throwable tr) {
            // Rethrows the original exception, such as the ClassCastException for a non-X.509
            // certificate, as it is rather than wrapping it.
            throw sneakyThrow(tr);
        }
    }

    /**
     * Hex of the SHA-1 digest over the certificate's full encoding, in lowercase until
     * createHelper uppercases it.
     */
    private static String sha1Hex(Certificate cert) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(cert.getEncoded());
            return Hex.toHexString(md.digest());
        } 
        catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    /**
     * The cast to T is erased at runtime, so a checked Throwable is thrown without being declared;
     * the RuntimeException return type only lets callers write "throw sneakyThrow(tr)", and the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable tr) throws T {
        throw (T) tr;
    }
}
