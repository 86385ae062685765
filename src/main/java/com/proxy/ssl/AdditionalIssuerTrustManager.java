/*
 * Wraps an X509TrustManager so that a server chain ending in one of the added issuer certificates
 * passes after a local date and signature walk, while every other check goes to the wrapped
 * manager. addAcceptedIssuer appends to the extra list and drops the cached issuer array, which
 * getAcceptedIssuers then rebuilds with the delegate's issuers first and the extra ones after.
 */
package com.proxy.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public final class AdditionalIssuerTrustManager implements X509TrustManager {
  private X509TrustManager delegate;
  /**
   * Null until the first addAcceptedIssuer call; while null, checkServerTrusted always delegates.
   */
  private List<X509Certificate> extraIssuers;
  /**
   * Reset to null on every added issuer so the next getAcceptedIssuers call rebuilds it.
   */
  private X509Certificate[] cachedIssuers;

  public AdditionalIssuerTrustManager(X509TrustManager delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    delegate.checkClientTrusted(chain, authType);
  }

  @Override
  public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // The last chain element is matched against the extra issuers, and an empty chain throws
    // ArrayIndexOutOfBoundsException here.
    X509Certificate x509Certificate = chain[chain.length - 1];

    if (extraIssuers != null) {
      for (X509Certificate extra : extraIssuers) {
        // Certificate.equals compares encoded forms, so a separately parsed copy of the same
        // certificate also matches.
        if (x509Certificate.equals(extra)) {
          verifyChain(chain);
          return;
        }
      }
    }

    delegate.checkServerTrusted(chain, authType);
  }

  @Override
  public final X509Certificate[] getAcceptedIssuers() {
    if (cachedIssuers != null) {
      return cachedIssuers;
    }

    X509Certificate[] delegateIssuers = delegate.getAcceptedIssuers();
    if (extraIssuers != null) {
      X509Certificate[] extraIssuersArray = extraIssuers.toArray(new X509Certificate[extraIssuers.size()]);
      // With 3 delegate issuers and 2 extra ones, the combined array has 5 entries.
      X509Certificate[] combinedIssuers = new X509Certificate[delegateIssuers.length + extraIssuersArray.length];
      System.arraycopy(delegateIssuers, 0, combinedIssuers, 0, delegateIssuers.length);
      System.arraycopy(extraIssuersArray, 0, combinedIssuers, delegateIssuers.length, extraIssuersArray.length);
      delegateIssuers = combinedIssuers;
    }

    cachedIssuers = delegateIssuers;
    return cachedIssuers;
  }

  /**
   * Each certificate must be within its validity period and signed by the next one's key; the last
   * one, the matched extra issuer, is only date-checked. Signature errors are rethrown as
   * CertificateException.
   */
  private static void verifyChain(X509Certificate[] chain) throws CertificateException {
    for (int i = 0; i < chain.length; i++) {
      chain[i].checkValidity();
      if (i + 1 < chain.length) {
        try {
          chain[i].verify(chain[i + 1].getPublicKey());
        } catch (GeneralSecurityException e) {
          throw new CertificateException(e);
        }
      }
    }
  }

  public final void addAcceptedIssuer(X509Certificate certificate) {
    if (certificate == null) {
      throw new NullPointerException("addAcceptedIssuer certificate was null");
    }

    if (extraIssuers == null) {
      extraIssuers = new ArrayList<X509Certificate>();
    }

    extraIssuers.add(certificate);
    cachedIssuers = null;
  }
}
