/*
 * Lets a location-selecting tool turn SSL proxying on or off for a host by editing the SSL
 * location list in the proxy configuration. Select and deselect reduce the location to its host
 * pattern and change the list only when needed. When the list changes, they apply the proxy
 * configuration and save the config.
 */
package com.xk72.charles.ssl;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.tools.LocationSelectingTool;
import com.xk72.net.CategoryMatcher;
import com.xk72.net.Location;

public final class SslProxyingSupport implements LocationSelectingTool
{
  private static boolean selectSslLocation(Location source)
  {
    boolean ret = false;

    ProxyConfiguration proxyConfig = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();

    // Clones the host pattern before clearing its protocol, so the object returned by
    // toHostPattern is not modified; the stored match then has no protocol.
    Location l = source.toHostPattern().clone();
    l.setProtocol(null);

    DefaultLocationMatch entry = CategoryMatcher.findMatch(l, proxyConfig.getSSLLocations().getLocationPatterns(), false);
    if (entry == null)
    {
      proxyConfig.getSSLLocations().addMatch(new DefaultLocationMatch(l));
      ret = true;
    }
    else if (!entry.isEnabled())
    {
      // a disabled entry is re-enabled if it is exactly this location, otherwise a new one is added
      if (entry.getLocation() != null && entry.getLocation().equals(l))
      {
        entry.setEnabled(true);
      }
      else
      {
        proxyConfig.getSSLLocations().addMatch(new DefaultLocationMatch(l));
      }
      ret = true;
    }
    // True whenever the list was changed; an already enabled matching entry leaves it untouched
    // and gives false.
    return ret;
  }

  private static boolean deselectSslLocation(Location source)
  {
    boolean ret = false;

    ProxyConfiguration proxyConfig = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();

    Location l = source.toHostPattern();

    // Only the first match found is removed, and the protocol is kept here, unlike in
    // selectSslLocation.
    DefaultLocationMatch entry = CategoryMatcher.findMatch(l, proxyConfig.getSSLLocations().getLocationPatterns());
    if (entry != null)
    {
      proxyConfig.getSSLLocations().removeMatch(entry);
      // Applies and saves right after the removal; deselectLocation repeats both when this returns
      // true.
      CharlesContext.getInstance().getProxyManager().applyProxyConfiguration();
      CharlesContext.getInstance().saveConfig();
      ret = true;
    }
    return ret;
  }

  @Override
  public final boolean isSelectedLocation(Location location)
  {
    boolean ret = false;

    ProxyConfiguration proxyConfig = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();

    Location l = location.toHostPattern();

    // Any matching entry returned here counts as selected.
    DefaultLocationMatch entry = CategoryMatcher.findMatch(l, proxyConfig.getSSLLocations().getLocationPatterns(), true);
    if (entry != null)
    {
      ret = true;
    }
    return ret;
  }

  @Override
  public final boolean selectLocation(Location location)
  {
    // selectSslLocation does not save, so a change is applied and persisted here; nothing happens
    // when it returns false.
    if (SslProxyingSupport.selectSslLocation(location))
    {
      CharlesContext.getInstance().getProxyManager().applyProxyConfiguration();
      CharlesContext.getInstance().saveConfig();
      return true;
    }
    return false;
  }

  @Override
  public final boolean deselectLocation(Location location)
  {
    if (SslProxyingSupport.deselectSslLocation(location))
    {
      CharlesContext.getInstance().getProxyManager().applyProxyConfiguration();
      CharlesContext.getInstance().saveConfig();
      return true;
    }
    return false;
  }

  @Override
  public final String getName()
  {
    return "SSL Proxying";
  }

  @Override
  public final void activatePreferSelectedHosts()
  {
  }
}
