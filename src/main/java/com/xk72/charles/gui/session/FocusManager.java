package com.xk72.charles.gui.session;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.model.ModelNode;
import com.xk72.net.CategoryMatcher;
import com.xk72.net.Location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the focused hosts of the focus settings. The session views ask it which hosts and
 * transactions are focused, and it tells them to refresh when the focused hosts change.
 */
public class FocusManager {

  /**
   * Null until setHosts is called; nothing is focused until then.
   */
  private LocationPatternConfiguration hosts;
  /**
   * Copy-on-write, so a refreshable can be added while a refresh is running.
   */
  private final List<Refreshable> refreshables = new CopyOnWriteArrayList<Refreshable>();

  public void setHosts(LocationPatternConfiguration hosts) {
    this.hosts = hosts;
    // Runs after the new hosts are stored, so each refresh sees them. It runs even when the same
    // hosts are set again.
    for (Refreshable refreshable : refreshables) {
      refreshable.refresh();
    }
  }

  /**
   * Whether the node's host matches an enabled focused host; paths and queries are not compared.
   */
  public boolean isFocused(ModelNode node) {
    if (hosts == null) {
      return false;
    }
    // A node with no location is never focused.
    Location location = node.toLocation();
    return location != null && CategoryMatcher.matches(location, hosts.getLocationPatterns(), true, true);
  }

  public void addRefreshable(Refreshable refreshable) {
    refreshables.add(refreshable);
  }
}
