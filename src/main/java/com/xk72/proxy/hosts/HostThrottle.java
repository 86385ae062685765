/*
 * Adds nothing to ThrottleRule; it is a distinct, non-extendable type.
 */
package com.xk72.proxy.hosts;

import com.xk72.throttle.rules.ThrottleRule;

public final class HostThrottle extends ThrottleRule {
}
