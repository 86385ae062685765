/*
 * Holds the breakpoint tool's list of rules and adds or removes a rule for a given location. Both
 * operations work through CategoryMatcher on the live list, so the change shows at once in
 * getBreakpoints, and each returns whether the list changed.
 */
package com.xk72.charles.tools.breakpoints;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.CategoryMatcher;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XStreamAlias("breakpoints")
public class BreakpointsTool$BreakpointsConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
  /**
   * Starts empty, so a fresh configuration matches no location.
   */
  private List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints = new ArrayList<BreakpointsTool$BreakpointsConfiguration$Breakpoint>();

  public List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> getBreakpoints() {
    return breakpoints;
  }

  public void setBreakpoints(List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints) {
    this.breakpoints = breakpoints;
  }

  @Override
  public Collection<? extends ClientSSLCertificateEntry> getUsedLocations() {
    return getBreakpoints();
  }

  public boolean selectLocation(Location location) {
    List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints = getBreakpoints();
    // A rule is added only when no existing rule matches, so selecting the same location twice
    // adds one rule; the new rule has no scheme and breaks on both request and response.
    if (!CategoryMatcher.matches(location, breakpoints)) {
      breakpoints.add(new BreakpointsTool$BreakpointsConfiguration$Breakpoint(location, null, true, true));
      return true;
    }
    return false;
  }

  public boolean deselectLocation(Location location) {
    List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints = getBreakpoints();
    ClientSSLCertificateEntry entry;
    // Only the single entry that findMatch returns is removed; any other matching rule stays in
    // the list.
    if ((entry = CategoryMatcher.findMatch(location, breakpoints)) != null) {
      breakpoints.remove(entry);
      return true;
    } else {
      return false;
    }
  }
}
