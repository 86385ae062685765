/*
 * Turns the path-only request target into an absolute URL, then hands it to the normal parsing.
 */
package com.xk72.proxy.transparent;

import com.xk72.proxy.Connection.Route;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.proxy.ssl.SslHttpProxyHandler;

public final class TransparentRequestHandler extends SslHttpProxyHandler {

  private TransparentProxyServer server;

  public TransparentRequestHandler(TransparentProxyServer server, Route sourceRoute) {
    super(server, sourceRoute);
  }

  @Override
  protected final void parseRequestUrl(ProxyEvent event, String url) throws ProxyException {

      final Fields header = event.getRequestHeader();
      final String host = header.getHost();

      super.parseRequestUrl(event, "http://" + host + url);

  }

}
