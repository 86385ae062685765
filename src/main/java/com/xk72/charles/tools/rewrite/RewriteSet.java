/*
 * Groups rewrite rules under a name and an on/off flag, limited to a set of location patterns.
 * matchLocation and matchHost test a proxy event against those patterns. init passes
 * initialization on to the pattern configuration and then to each rule. deepClone makes a copy
 * whose pattern configuration and rules list are separate from the original's.
 */
package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.net.CategoryMatcher;
import com.xk72.proxy.ProxyEvent;
import com.xk72.util.ConfigClassMarker;
import com.xk72.util.ObjectStoreMarker;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("rewriteSet")
@ObjectStoreMarker
@ConfigClassMarker
public class RewriteSet implements Cloneable {
  private boolean active;
  /**
   * An empty pattern list means every location matches.
   */
  private LocationPatternConfiguration hosts = new LocationPatternConfiguration();
  private List<RewriteRule> rules = new ArrayList<>();
  private String name;

  /**
   * An empty pattern list returns true before CategoryMatcher is consulted.
   */
  public boolean matchLocation(ProxyEvent e) {
    if (hosts.getLocationPatterns().isEmpty()) {
      // wildcard; matches all hosts
      return true;
    }
    return CategoryMatcher.matches(e.toLocation(), hosts.getLocationPatterns());
  }

  public boolean matchHost(ProxyEvent e) {
    if (hosts.getLocationPatterns().isEmpty()) {
      // wildcard; matches all hosts
      return true;
    }
    // Uses the same patterns as matchLocation, but through the CategoryMatcher overload that takes
    // two extra true arguments.
    return CategoryMatcher.matches(e.toLocation(), hosts.getLocationPatterns(), true, true);
  }

  public void init() {
    hosts.init();
    for (RewriteRule r : rules) {
      r.init();
    }
  }

  /**
   * Object.clone alone would leave hosts and the rules list shared with the original. So hosts is
   * replaced by its copy(), and the list by a new one holding a clone of each rule.
   */
  public RewriteSet deepClone() {
    try {
      RewriteSet copy = (RewriteSet) clone();
      copy.setHosts(copy.getHosts().copy());
      List clonedRules = new ArrayList(copy.getRules().size());
      for (RewriteRule rule : copy.getRules()) {
        clonedRules.add(rule.clone());
      }
      copy.setRules(clonedRules);
      return copy;
    } catch (CloneNotSupportedException ex) { // not possible
      throw new RuntimeException(ex.getMessage());
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public RewriteSet name(String name) {
    setName(name);
    return this;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public RewriteSet active(boolean active) {
    setActive(active);
    return this;
  }

  public LocationPatternConfiguration getHosts() {
    return hosts;
  }

  public void setHosts(LocationPatternConfiguration hosts) {
    this.hosts = hosts;
  }

  /**
   * Returns the live list, so addRule and changes made by any caller edit this set directly.
   */
  public List<RewriteRule> getRules() {
    return rules;
  }

  public void setRules(List<RewriteRule> rules) {
    this.rules = rules;
  }

  public void addRule(RewriteRule rule) {
    rules.add(rule);
  }
}
