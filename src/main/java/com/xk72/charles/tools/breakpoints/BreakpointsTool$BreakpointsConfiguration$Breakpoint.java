/*
 * A stored breakpoint rule: a location to match, an optional scheme, flags for stopping on the
 * request, the response or both, and an enabled switch. Its location is returned through the
 * overridden getLocation, which lets CategoryMatcher work directly on lists of these rules. The
 * XStream alias gives the element name breakpoint when the rule is serialized.
 */
package com.xk72.charles.tools.breakpoints;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.EnableableItem;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;
import com.xk72.util.ConfigClassMarker;
import com.xk72.util.ObjectStoreMarker;

@XStreamAlias("breakpoint")
@ConfigClassMarker
@ObjectStoreMarker
public class BreakpointsTool$BreakpointsConfiguration$Breakpoint implements EnableableItem, ClientSSLCertificateEntry, Cloneable {
  private Location location;
  private String scheme;
  private boolean request;
  private boolean response;
  /**
   * New rules start enabled whichever constructor builds them.
   */
  private boolean enabled = true;

  public BreakpointsTool$BreakpointsConfiguration$Breakpoint() {
  }

  public BreakpointsTool$BreakpointsConfiguration$Breakpoint(Location location, String scheme, boolean request, boolean response) {
    this.location = location;
    this.scheme = scheme;
    this.request = request;
    this.response = response;
  }

  /**
   * Older pattern-based form: setPattern turns the pattern into a Location, and a null pattern
   * leaves the location null.
   */
  @Deprecated
  public BreakpointsTool$BreakpointsConfiguration$Breakpoint(String pattern, String scheme, boolean request, boolean response) {
    setPattern(pattern);
    this.scheme = scheme;
    this.request = request;
    this.response = response;
  }

  @Override
  public BreakpointsTool$BreakpointsConfiguration$Breakpoint clone() {
    // Object.clone gives a shallow copy, so the clone shares the same Location object; the catch
    // cannot be reached because the class implements Cloneable.
    try {
      return (BreakpointsTool$BreakpointsConfiguration$Breakpoint) super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  @Deprecated
  public String getPattern() {
    return null;
  }

  @Deprecated
  public void setPattern(String pattern) {
    // A null pattern is ignored and leaves any existing location in place.
    if (pattern != null) {
      location = new Location(pattern);
    }
  }

  public boolean isRequest() {
    return request;
  }

  public void setRequest(boolean request) {
    this.request = request;
  }

  public boolean isResponse() {
    return response;
  }

  public void setResponse(boolean response) {
    this.response = response;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getScheme() {
    return scheme;
  }

  public void setScheme(String scheme) {
    this.scheme = scheme;
  }

  @Override
  public Location getLocation() {
    return location;
  }

  public void setLocation(Location location) {
    this.location = location;
  }
}
