package com.proxy.ssl;

import java.util.HashSet;
import java.util.Set;

/**
 * Snooper set accesses are guarded by this object's lock. The fallback handler is volatile, so it
 * is read without locking.
 */
final class HostConfig {
  private final Set<SSLSnooper> snoopers = new HashSet<SSLSnooper>();
  private volatile SnooperConfig fallbackHandler = null;

  public final synchronized boolean hasSnooper(SSLSnooper snooper) {
    return snoopers.contains(snooper);
  }

  public final synchronized void addSnooper(SSLSnooper snooper) {
    snoopers.add(snooper);
  }

  public final void setFallbackHandler(SnooperConfig handler) {
    this.fallbackHandler = handler;
  }

  public final SnooperConfig getFallbackHandler() {
    return fallbackHandler;
  }
}
