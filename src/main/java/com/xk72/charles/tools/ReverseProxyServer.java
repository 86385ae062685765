/*
 * Starts one listening com.xk72.proxy.reverse.ReverseProxyServer for each usable rule in the
 * reverse proxies tool's configuration and registers each with the proxy manager client base
 * through addProxy. A rule is skipped if it is null, disabled, or missing a source port or
 * destination host. A rule that fails to start is reported and the loop moves on to the next one.
 * The library class shares this class's simple name, which is why it is fully qualified where it
 * is created.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;

final class ReverseProxyServer extends AbstractProxyManagerClient {

  private ReverseProxiesTool tool;

  public ReverseProxyServer(ReverseProxiesTool tool) {
    super(CharlesContext.getInstance().getProxyManager());
    this.tool = tool;
  }

  @Override
  public final void initialiseProxyServers() {
    // The configuration is read fresh on each call, so rule edits take effect the next time the
    // servers are set up.
    ReverseProxiesTool$ReverseProxiesConfiguration config = (ReverseProxiesTool$ReverseProxiesConfiguration)tool.getConfiguration();
    List reverseProxies = config.getReverseProxies();
    for (Iterator iter = reverseProxies.iterator(); iter.hasNext();) {
      ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy proxy = (ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy)iter.next();
      if (proxy == null) {
        continue;
      }
      if (!proxy.isEnabled()) {
        continue;
      }
      if (proxy.getSourcePort() == null) {
        continue;
      }
      if (proxy.getDestHost() == null) {
        continue;
      }
      com.xk72.proxy.reverse.ReverseProxyServer server = new com.xk72.proxy.reverse.ReverseProxyServer();
      server.setDestHost(proxy.getDestHost());
      server.setDestPort(proxy.getDestPortOrDefault());
      server.setRewriteRedirects(proxy.isRewriteRedirects());
      server.setPreserveHostHeader(proxy.isPreserveHostHeader());
      server.setProxyManager(CharlesContext.getInstance().getProxyManager());
      // Each server gets the shared proxy manager and its proxy configuration.
      server.setProxyConfiguration(CharlesContext.getInstance().getProxyManager().getProxyConfiguration());
      try {
        InetSocketAddress socketAddress;
        // With a source address the server binds only that address; otherwise
        // InetSocketAddress(port) uses the wildcard address, which means every local interface.
        if (proxy.getSourceAddress() != null) {
          socketAddress = new InetSocketAddress(proxy.getSourceAddress(), proxy.getSourcePort());
        }
        else {
          socketAddress = new InetSocketAddress(proxy.getSourcePort());
        }
        server.start(socketAddress);
        // Registered only after start succeeds, so a rule whose port cannot be bound leaves no
        // entry behind.
        addProxy(server);
      }
      catch (IOException e) {
        CharlesContext.getInstance().error("Reverse Proxies", "Failed to start reverse proxy rule: " + proxy, e);
      }
    }
  }

}
