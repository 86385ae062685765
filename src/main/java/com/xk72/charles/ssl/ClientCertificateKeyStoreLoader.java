/*
 * Supplies client certificates for outgoing SSL connections from the client-certificate settings
 * in the current CharlesContext configuration. Both public methods build an https Location from
 * the host and port and match it against the configured entries with CategoryMatcher.
 * hasClientCertificate only reports whether any match has a certificate configuration, while
 * loadClientCertificates loads every such match into the caller's KeyStore. A certificate is read
 * from the SSL manager's certificate store when its configuration has a store alias, otherwise
 * from a file through the browser loader, and each identity goes under its own free numeric alias.
 */
package com.xk72.charles.ssl;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration$ClientSSLCertificate;
import com.xk72.charles.gui.transaction.general.CertificateInfo;
import com.xk72.net.CategoryMatcher;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;
import com.proxy.ssl.ClientCertificateProvider;
import com.xk72.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collection;

public final class ClientCertificateKeyStoreLoader implements ClientCertificateProvider {
    @Override
    public final boolean hasClientCertificate(String host, int port) {
        ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration = CharlesContext.getInstance().getConfiguration().getClientSSLCertificatesConfiguration();

        // Matching always uses the https scheme, because these entries apply only to SSL
        // connections to this host and port.
        Location location = new Location("https", host, port);

        Collection<ClientSSLCertificateEntry> entries = CategoryMatcher.findMatches(location, clientSSLCertificatesConfiguration.getCertificates());
        for (ClientSSLCertificateEntry entry : entries) {
            // Each matched entry is cast to the configuration's certificate type; entries without
            // a certificate configuration are passed over.
            if (((ClientSSLCertificatesConfiguration$ClientSSLCertificate)entry).getCertificate() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void loadClientCertificates(String host, int port, KeyStore keyStore, char[] keyStorePassword) throws KeyStoreException {
        ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration = CharlesContext.getInstance().getConfiguration().getClientSSLCertificatesConfiguration();

        Location location = new Location("https", host, port);

        Collection<ClientSSLCertificateEntry> entries = CategoryMatcher.findMatches(location, clientSSLCertificatesConfiguration.getCertificates());
        for (ClientSSLCertificateEntry entry : entries) {
            ClientSSLCertificatesConfiguration$ClientSSLCertificate certificate = (ClientSSLCertificatesConfiguration$ClientSSLCertificate)entry;
            if (certificate.getCertificate() != null) {
                // Each matching entry is loaded in turn. A false result from loadCertificate does
                // not stop the remaining entries, but a KeyStoreException ends the loop and
                // reaches the caller.
                loadCertificate(certificate, host, port, keyStore, keyStorePassword);
            }
        }
    }

    /**
     * Returns true when the entry's identity was added to the key store and false when nothing was
     * added. A non-empty store alias takes precedence, and the file alias is then never consulted.
     */
    private boolean loadCertificate(ClientSSLCertificatesConfiguration$ClientSSLCertificate certificate, String host, int port, KeyStore keyStore, char[] password) throws KeyStoreException {
        SSLManager sslManager = CharlesContext.getInstance().getSSLManager();

        CertificateConfiguration config = certificate.getCertificate();
        Collection<CertificateInfo> certificates;
        if (!StringUtils.isEmpty(config.getStoreAlias())) {
            SSLCertificateStore certificateStore = sslManager.getCertificateStore();

            // While the certificate store is not UNLOCKED nothing is added and false is returned,
            // without an error being reported.
            if (certificateStore.getState() == SSLCertificateStore.State.UNLOCKED) {
                try {
                    CertificateInfo certificateEntry = certificateStore.getCertificate(config.getStoreAlias());
                    addIdentityEntry(keyStore, password, certificateEntry);
                    return true;
                } catch (GeneralSecurityException e) {
                    // Load failures are reported through CharlesContext and turned into false, so
                    // the caller goes on to the next entry.
                    CharlesContext.getInstance().error("Certificate Store", "Failed to load custom client certificate from certificate store.", e);
                    return false;
                } catch (IOException e) {
                    CharlesContext.getInstance().error("Certificate Store", "Failed to load custom client certificate from certificate store.", e);
                    return false;
                }
            } else {
                return false;
            }
        } else {
            File certificateFile = CharlesContext.getInstance().getFileStore().getFile(config.getFileAlias());
            // The file is found through the file store by its alias. The label "connect to
            // host:port" is handed to the browser loader together with the configuration's name.
            certificates = sslManager.getBrowser().loadCertificates(certificateFile, config.getName(), "connect to " + host + ":" + port, true, null);
            // A null result means no certificates came back, and nothing is added.
            if (certificates == null) {
                return false;
            }

            // A file may hold several identities, and each one gets its own alias.
            for (CertificateInfo certificateInfo : certificates) {
                addIdentityEntry(keyStore, password, certificateInfo);
            }

            return true;
        }
    }

    /**
     * Adds one identity as a private key with its chain. For example, if aliases "1" and "2"
     * already exist, the entry is written under "3".
     */
    private static void addIdentityEntry(KeyStore keyStore, char[] password, CertificateInfo certificateInfo) throws KeyStoreException {
        // use the first numeric alias not yet taken in the key store
        int i = 1;
        while (keyStore.containsAlias("" + i)) {
            i++;
        }
        String alias = "" + i;
        keyStore.setCertificateEntry(alias, certificateInfo.getCertificate());
        // KeyStore.setKeyEntry overwrites an existing entry under the same alias, so the alias
        // ends up as a key entry protected by the store password, carrying the certificate chain.
        keyStore.setKeyEntry(alias, certificateInfo.getKey(), password, certificateInfo.getChain());
    }
}
