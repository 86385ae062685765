/*
 * Event source that takes throttle settings and can be switched on or off.
 */
package com.xk72.proxy.hosts;

import com.xk72.proxy.EventSource;
import com.xk72.throttle.ThrottleSettings;

public interface RoutingRule extends EventSource {
  void setConnection(ThrottleSettings connection);
  void setActive(boolean active);
  boolean isActive();
}
