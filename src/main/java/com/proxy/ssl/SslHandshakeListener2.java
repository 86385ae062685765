/*
 * Callback pair reporting whether an SSL handshake was established or failed.
 */
package com.proxy.ssl;

public interface SslHandshakeListener2 {
  public void onEstablished();
  public void onFailed();
}
