package com.xk72.throttle;

import java.io.IOException;

/**
 * A transfer dropped on purpose to simulate an unreliable connection.
 */
public class ProxyAbortIOException extends IOException {

  /**
   * As an IOException it takes the same paths as a real broken connection.
   */
  public ProxyAbortIOException() {
    super("Connection aborted by throttling (reliability setting)");
  }
}
