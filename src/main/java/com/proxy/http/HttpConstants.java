/*
 * Shared constants for HTTP versions, header names, methods, encodings, schemes and status codes.
 * Header names keep their usual capitalization, while the tokens keep-alive, close and chunked are
 * lower case; callers such as ConnectRemoteConnection compare these tokens with equalsIgnoreCase.
 */
package com.proxy.http;

public interface HttpConstants {
  final static String HTTP_1_0 = "HTTP/1.0";
  final static String HTTP_1_1 = "HTTP/1.1";
  final static String HTTP_2_0 = "HTTP/2.0";
  
  final static String AUTHORIZATION = "Authorization";
  final static String PROXY_AUTHORIZATION = "Proxy-Authorization";
  final static String PROXY_AUTHENTICATE = "Proxy-Authenticate";
  final static String WWW_AUTHENTICATE = "WWW-Authenticate";
  
  /**
   * Compared case-insensitively against Connection and Proxy-Connection values, so Keep-Alive also
   * matches.
   */
  final static String KEEP_ALIVE = "keep-alive";
  final static String CLOSE = "close";
  
  final static String PROXY_CONNECTION = "Proxy-Connection";
  final static String CONNECTION = "Connection";
  final static String CONTENT_ENCODING = "Content-Encoding";
  
  // HTTP methods
  final static String OPTIONS = "OPTIONS";
  final static String GET = "GET";
  final static String HEAD = "HEAD";
  final static String POST = "POST";
  final static String PUT = "PUT";
  final static String DELETE = "DELETE";
  final static String TRACE = "TRACE";
  final static String CONNECT = "CONNECT";
  
  final static String CHUNKED = "chunked";
  final static String CONTENT_LENGTH = "Content-Length";
  final static String TRANSFER_ENCODING = "Transfer-Encoding";
  final static String ACCEPT_ENCODING = "Accept-Encoding";
  final static String CONTENT_TYPE = "Content-Type";
  final static String HOST = "Host";
  final static String USER_AGENT = "User-Agent";
  
  final static String HTTP_SCHEME = "http";
  final static String HTTPS_SCHEME = "https";
  final static String WS_SCHEME = "ws";
  final static String WSS_SCHEME = "wss";

  /**
   * 407 is the status ConnectRemoteConnection answers by retrying with proxy credentials; 200
   * marks its CONNECT tunnel as established.
   */
  final static int STATUS_PROXY_AUTH_REQUIRED = 407;
  final static int STATUS_OK = 200;
  final static int STATUS_NOT_MODIFIED = 304;
  final static int STATUS_NO_CONTENT = 204;
  final static int STATUS_RESET_CONTENT = 205;
  /**
   * HttpUtils.isBodyAllowed treats every 1xx status, not just these two, as having no body.
   */
  final static int STATUS_CONTINUE = 100;
  final static int STATUS_SWITCHING_PROTOCOLS = 101;
  
  final static String LOCATION = "Location";
}
