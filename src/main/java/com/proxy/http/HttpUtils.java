/*
 * Static helpers that classify HTTP messages and schemes: whether a status and method may carry a
 * body, the default port per scheme, and scheme tests, with ws and wss grouped alongside http and
 * https.
 */
package com.proxy.http;

public final class HttpUtils {

  /**
   * False for 304, 204, 205, any 1xx (e.g. 101 / 100 = 1) and HEAD requests; the method match
   * ignores case.
   */
  public static boolean isBodyAllowed(int status, String method) {
    return status != HttpConstants.STATUS_NOT_MODIFIED &&
        status  != HttpConstants.STATUS_NO_CONTENT &&
        status != HttpConstants.STATUS_RESET_CONTENT &&
        status / 100 != 1 &&
        !HttpConstants.HEAD.equalsIgnoreCase(method);
  }

  public static boolean hasBody(String method) {
    return HttpConstants.POST.equalsIgnoreCase(method) || HttpConstants.PUT.equalsIgnoreCase(method);
  }

  /**
   * Scheme match ignores case; any other scheme, including null, throws.
   */
  public static int defaultPort(String scheme) throws UnsupportedProtocolException {
    if (HttpConstants.HTTP_SCHEME.equalsIgnoreCase(scheme) || HttpConstants.WS_SCHEME.equalsIgnoreCase(scheme)) {
      return 80;
    } else if (HttpConstants.HTTPS_SCHEME.equalsIgnoreCase(scheme) || HttpConstants.WSS_SCHEME.equalsIgnoreCase(scheme)) {
      return 443;
    }
    throw new UnsupportedProtocolException(scheme);
  }

  /**
   * Unknown schemes yield false instead of throwing, so e.g. port 80 with ftp is not a default
   * port.
   */
  public static boolean isDefaultPort(int port, String scheme) {
    try {
      return port == defaultPort(scheme);
    } catch (UnsupportedProtocolException e) {
      return false;
    }
  }

  /**
   * Unlike defaultPort this compares case-sensitively, so HTTP is not treated as an http scheme.
   */
  public static boolean isHttpScheme(String scheme) {
    return HttpConstants.HTTP_SCHEME.equals(scheme) || HttpConstants.WS_SCHEME.equals(scheme);
  }

  public static boolean isHttpsScheme(String scheme) {
    return HttpConstants.HTTPS_SCHEME.equals(scheme) || HttpConstants.WSS_SCHEME.equals(scheme);
  }

  public static class UnsupportedProtocolException extends Exception {
    public UnsupportedProtocolException(String protocol) {
      super(protocol);
    }
  }
}
