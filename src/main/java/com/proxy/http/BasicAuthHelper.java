package com.proxy.http;

import com.xk72.amf.AmfConstants;
import com.xk72.proxy.ConfigurableProxy;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyServer;

import java.util.Base64;

/**
 * Helps construct Basic proxy authentication headers for outgoing requests.
 */
public final class BasicAuthHelper implements AmfConstants {
  private static String basicScheme = "Basic";

  /**
   * Returns true if the list of Proxy-Authenticate headers contains a Basic challenge.
   */
  public static boolean hasBasicChallenge(Fields fields) {
    // Challenge schemes are compared ignoring case by upper-casing both sides.
    String[] headers = fields.getFieldValues(HttpConstants.PROXY_AUTHENTICATE);
    if (headers == null) {
      return false;
    }
    for (String header : headers) {
      if (header.toUpperCase().startsWith(basicScheme.toUpperCase())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Add Basic auth headers to the supplied HTTP message fields,
   * using the proxy chosen by the supplied selector for the protocol.
   */
  public static void addAuthorization(ConfigurableProxy selector, String protocol, Fields fields) {
    ProxyServer proxy = selector.selectProxy(protocol);
    // Adds a header only if the selected proxy requires authentication; credentials are Base64 of
    // "user:password" using the platform charset.
    if (proxy.isRequiresAuthentication()) {
      String auth = proxy.getUsername() + ":" + proxy.getPassword();
      fields.addField(HttpConstants.PROXY_AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(auth.getBytes()));
    }
  }
}
