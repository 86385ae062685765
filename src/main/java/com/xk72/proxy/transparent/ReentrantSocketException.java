package com.xk72.proxy.transparent;

import com.xk72.proxy.ProxyException;

/**
 * The connection came from one of the proxy's own outbound sockets; serving it would loop.
 */
public class ReentrantSocketException extends ProxyException {

  /**
   * Takes no details; every refused connection gets the same message.
   */
  public ReentrantSocketException() {
    super("Connection refused: the request would loop back into the proxy");
  }
}
