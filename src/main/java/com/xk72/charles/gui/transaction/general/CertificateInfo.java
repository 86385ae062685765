/*
 * Turns a certificate into a tree of labelled nodes for a tree table, and holds a named
 * certificate with its key and chain. createCertificateNode is the entry point. For X.509
 * certificates it titles the node with the subject's commonName and fills the children through
 * createPrincipalNode and toColonHex. Other certificate types get only their type, key algorithm
 * and text form. The holder part does not depend on the static builders: the four-argument
 * constructor fills it and it is only read afterwards.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.lib.ValueFormatter;

import java.security.Key;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.tree.MutableTreeNode;

public class CertificateInfo {

    private static final String NO_VALUE = "-";

    private String name;

    private Certificate certificate;

    private Key key;

    private Certificate[] chain;

    public CertificateInfo() {
    }

    public static MutableTreeNode createCertificateNode(final Certificate certificate, final ValueFormatter formatter) {
        if (certificate instanceof X509Certificate) {
            X509Certificate      x509 = (X509Certificate) certificate;
            X500Principal principal   = x509.getSubjectX500Principal();

            DefaultTreeTableNode subjectNode = new DefaultTreeTableNode(commonName(principal));
            // BigInteger.toByteArray gives two's complement bytes, so a serial whose top bit is
            // set gains a leading zero byte: serial 255 shows as 00:FF.
            subjectNode.add(new DefaultTreeTableNode("Serial Number",
                    CertificateInfo.toColonHex(x509.getSerialNumber().toByteArray())));
            // Reads, for example, X.509 [v3] (SHA256withRSA).
            subjectNode.add(new DefaultTreeTableNode("Type",
                    x509.getType() + " [v" + x509.getVersion() + "] (" + x509.getSigAlgName() + ")"));

            subjectNode.add(createPrincipalNode("Issued To", principal));
            subjectNode.add(createPrincipalNode("Issued By", x509.getIssuerX500Principal()));

            // Each validity date is added only when present; a null date leaves its row out.
            if (null != x509.getNotBefore()) {
                subjectNode.add(new DefaultTreeTableNode("Not Valid Before", formatter.formatDate(x509.getNotBefore())));
            }

            if (null != x509.getNotAfter()) {
                subjectNode.add(new DefaultTreeTableNode("Not Valid After", formatter.formatDate(x509.getNotAfter())));
            }

            // Both digests are taken over the DER encoding. Any failure, from encoding or from a
            // missing algorithm, drops the whole Fingerprints node rather than adding a partial
            // one.
            try {
                byte[] encoded = x509.getEncoded();

                DefaultTreeTableNode fingerPrints = new DefaultTreeTableNode("Fingerprints");
                fingerPrints.add(new DefaultTreeTableNode("SHA-1",
                        toColonHex(MessageDigest.getInstance("SHA-1").digest(encoded))));
                fingerPrints.add(new DefaultTreeTableNode("SHA-256",
                        toColonHex(MessageDigest.getInstance("SHA-256").digest(encoded))));
                subjectNode.add(fingerPrints);
            } catch (Exception e) {
                // fingerprints are left out if they cannot be computed
            }

            subjectNode.add(new DefaultTreeTableNode("Full Details", certificate.toString()));

            return subjectNode;
        } else {
            DefaultTreeTableNode subjectNode = new DefaultTreeTableNode(certificate.getType());
            subjectNode.add(new DefaultTreeTableNode("Public Key Algorithm",
                    certificate.getPublicKey().getAlgorithm()));
            subjectNode.add(new DefaultTreeTableNode("Details", certificate.toString()));
            return subjectNode;
        }
    }

    /**
     * Returns the first CN value; without one, the last RDN in RFC 2253 order; for an empty name,
     * NO_VALUE; if parsing fails, the principal's string form.
     */
    public static String commonName(X500Principal principal) {
        try {
            // LdapName indexes RDNs from right to left, so the loop returns the rightmost CN in
            // the string: for CN=a,CN=b it returns b.
            LdapName ldapDN = new LdapName(principal.getName(X500Principal.RFC2253));
            for (Rdn rdn : ldapDN.getRdns()) {
                if ("CN".equals(rdn.getType())) {
                    return String.valueOf(rdn.getValue());
                }
            }
            // An empty name has no last RDN, so it gets the placeholder instead.
            if (ldapDN.isEmpty()) {
                return NO_VALUE;
            }
            // Index size-1 is the leftmost RDN in the string, so OU=x,O=y yields x.
            Rdn last = ldapDN.getRdn(ldapDN.size() - 1);
            return String.valueOf(last.getValue());
        } catch (InvalidNameException e) {
            return principal.toString();
        }
    }

    /**
     * Children follow the string's left-to-right order. getRdns runs right to left and each RDN is
     * inserted at index 0, so CN=a,O=b,C=US is walked as C, O, CN and ends up as CN, O, C. A name
     * that cannot be parsed becomes a single Value child.
     */
    private static MutableTreeNode createPrincipalNode(final String name, final X500Principal principal) {
        DefaultTreeTableNode certificateNode = new DefaultTreeTableNode(name);
        try {
            LdapName ldapDN = new LdapName(principal.getName(X500Principal.RFC2253));
            for(Rdn rdn : ldapDN.getRdns()) {
                certificateNode.insert(new DefaultTreeTableNode(
                        rdn.getType(), rdn.getValue()), 0);
            }
        } catch (InvalidNameException e) {
            certificateNode.add(new DefaultTreeTableNode("Value", principal.toString()));
        }

        return certificateNode;
    }

    public static String toColonHex(byte[] array) {
        if (array == null) {
            return NO_VALUE;
        } else if (array.length == 0) {
            return "";
        }
        // The capacity is two digits per byte plus one colon between bytes: two bytes give 5
        // characters, as in 0A:FF.
        final StringBuilder sb = new StringBuilder(array.length * 3 - 1);
        // Shifting a negative byte sign-extends it, but the 0x0f mask keeps only the high nibble,
        // so 0xFF still gives F then F.
        sb.append(hexDigit((array[0] >> 4) & 0x0f));
        sb.append(hexDigit(array[0] & 0x0f));
        for (int i = 1; i < array.length; i++) {
            sb.append(':');
            sb.append(hexDigit((array[i] >> 4) & 0x0f));
            sb.append(hexDigit(array[i] & 0x0f));
        }
        return sb.toString();
    }

    /**
     * Expects 0 to 15 and returns uppercase digits, with 10 giving A.
     */
    private static char hexDigit(int x) {
        if (x < 10) {
            return (char) (x + '0');
        } else {
            return (char) (x - 10 + 'A');
        }
    }

    public CertificateInfo(final String name, final Certificate certificate, final Key key, final Certificate[] chain) {
        this.name        = name;
        this.certificate = certificate;
        this.key         = key;
        this.chain       = chain;
    }

    public String getName() {
        return name;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public Key getKey() {
        return key;
    }

    public Certificate[] getChain() {
        return chain;
    }
}
