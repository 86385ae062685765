package com.xk72.charles.ssl;

/**
 * Told when the secure store is created, unlocked or locked.
 */
public interface StoreStateListener
{
  /**
   * Receives the state the secure store has moved into.
   */
  void stateChanged(SSLCertificateStore.State state);
}
