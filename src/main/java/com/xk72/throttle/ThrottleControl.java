package com.xk72.throttle;

/**
 * Rate control applied by a throttled stream.
 */
public interface ThrottleControl {

  void reportEvent(ThrottleState state);

  int getBytesAllowed(int wanted);

  /**
   * start is a System.currentTimeMillis() value taken before the read.
   */
  void delay(int bytes, long start) throws ProxyAbortIOException;

  boolean isClosed();

  void setActive(boolean active);

  void reset();
}
