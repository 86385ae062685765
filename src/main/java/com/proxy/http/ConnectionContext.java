/*
 * Bundles a connection, fixed at construction, with client socket info and an event that callers
 * set later.
 */
package com.proxy.http;

import com.xk72.proxy.ClientSocketInfo;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

public final class ConnectionContext {
  public final Connection connection;

  public ClientSocketInfo remote;
  public ProxyEvent event;

  public ConnectionContext(Connection conn) {
    this.connection = conn;
  }
}
