package com.proxy.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Supplies the client certificates, with their private keys, to offer to a server that asks for one.
 */
public interface ClientCertificateProvider
{
   /**
    * Tells whether loadClientCertificates has any certificates to add for this host and port.
    */
   boolean hasClientCertificate(String host, int port);

   /**
    * Adds the certificates for the host and port to the key store, each key protected with the given password.
    */
   void loadClientCertificates(String host, int port, KeyStore keyStore, char[] keyStorePassword) throws KeyStoreException;
}
