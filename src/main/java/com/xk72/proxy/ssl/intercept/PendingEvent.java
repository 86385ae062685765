/*
 * Immutable record of a proxy event, its connection, and whether it was marked for interception
 * when recorded.
 */
package com.xk72.proxy.ssl.intercept;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

final class PendingEvent {

  public final ProxyEvent event;
  public final Connection connection;
  public final boolean intercepted;

  public PendingEvent(ProxyEvent event, Connection connection, boolean intercepted) {
    this.event = event;
    this.connection = connection;
    this.intercepted = intercepted;
  }

}
