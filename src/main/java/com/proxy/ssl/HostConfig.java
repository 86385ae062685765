/*
 * Per-host record of which SslConfigSettings failed, guarded by the object's lock, plus a volatile
 * remembered SnooperConfig that is read and written without locking.
 */
package com.proxy.ssl;

import java.util.HashSet;
import java.util.Set;

final class HostConfig {
  private final Set<SslConfigSettings> snoopers = new HashSet<SslConfigSettings>();
  private volatile SnooperConfig fallbackHandler = null;

  public final synchronized boolean hasFailed(SslConfigSettings snooper) {
    return snoopers.contains(snooper);
  }

  public final synchronized void recordFailure(SslConfigSettings snooper) {
    snoopers.add(snooper);
  }

  public final void setRemembered(SnooperConfig handler) {
    this.fallbackHandler = handler;
  }

  public final SnooperConfig getRemembered() {
    return fallbackHandler;
  }
}
