/*
 * Decides per connection whether to throttle by matching protocol, host and port against a host
 * list through CategoryMatcher. The host name is tried first, then the resolved address when one
 * is supplied. connectThrough connects to the given local proxy and passes that decision to
 * createConnection.
 */
package com.xk72.proxy.hosts;

import com.xk72.net.CategoryMatcher;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;
import com.xk72.proxy.LocalBindingSocket;
import com.xk72.proxy.ProxyServer;
import com.xk72.proxy.server.ThrottledProxyRouter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

/**
 * Router that throttles only connections to hosts matching a configured list; a null list
 * throttles everything.
 */
public abstract class HostListProxy extends ThrottledProxyRouter {
  private List<? extends ClientSSLCertificateEntry> hosts;

  @Override
  protected final boolean shouldThrottle(String protocol, InetAddress ia, String host, int port) {
    // No list set means no restriction, so every host is throttled.
    if(hosts == null) {
      return true;
    }

    // Checked by name first, then by numeric address, so an entry written in either form matches.
    if(matchesHostEntry(protocol, host, port)) {
      return true;
    }

    if(ia != null && matchesHostEntry(protocol, ia.getHostAddress(), port)) {
      return true;
    }

    return false;
  }

  @Override
  protected final LocalBindingSocket connectThrough(String protocol, String remoteHost, int remotePort, ProxyServer localProxy) throws IOException {
    // No address is passed here, so only the remote host name is matched against the list.
    return createConnection(localProxy.getInetAddress(), localProxy.getPort(), shouldThrottle(protocol, null, remoteHost, remotePort));
  }

  public final void setHosts(List<? extends ClientSSLCertificateEntry> hosts) {
    this.hosts = hosts;
  }

  private boolean matchesHostEntry(String protocol, String host, int port) {
    return CategoryMatcher.matches(new Location(protocol, host, port), hosts);
  }
}
