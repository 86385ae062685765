/*
 * Points the system proxy settings at the local ports and later puts back what was there before.
 * enableProxy saves the current settings of the default connection, every listed connection and
 * WinHTTP in cachedSettings, and writes the new settings to each. disableProxy writes the saved
 * settings back, then clears the cache. Both methods fire an "enabled" property change on success.
 * The saved entries and the enabled flag are static and shared by every caller.
 */
package com.xk72.charles.win32;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Win32ProxyManager {
   private static final Logger LOG = Logger.getLogger("com.xk72.charles.win32.Win32ProxyManager");
   private static final String WINHTTP_KEY = "Charles.WinHttp";
   /**
    * Maps connection names to the settings saved before the proxy was applied. The null key stands
    * for the default connection, and "Charles.WinHttp" for WinHTTP. Cleared after a successful
    * disable or a rolled-back enable.
    */
   private static Map<String, Win32ProxySettings> cachedSettings = new HashMap<>();
   /**
    * True between a successful enableProxy and a successful disableProxy; it gates both disabling
    * and rollback.
    */
   private static boolean enabled = false;
   private static PropertyChangeSupport changeSupport;

   public static synchronized void addChangeListener(PropertyChangeListener listener) {
      changeSupport.addPropertyChangeListener(listener);
   }

   /**
    * Registers for one named property only, unlike addChangeListener, which receives every change.
    */
   private static synchronized void addConnectionListener(String propertyName, PropertyChangeListener listener) {
      changeSupport.addPropertyChangeListener(propertyName, listener);
   }

   public static boolean isSupported() {
      return Win32Manager.isCharlesWin32Loaded();
   }

   /**
    * Stores a connection's settings only if none are saved yet. Calling enableProxy again
    * therefore keeps the first saved values instead of capturing the proxy settings already
    * applied.
    */
   private static void ensureCachedSettings(String connectionName) {
      if (!hasCachedSettings(connectionName)) {
         String key = connectionName;
         cachedSettings.put(key, Win32ProxySettingsImpl.getWin32Proxy(connectionName));
      }

   }

   private static boolean hasCachedSettings(String connectionName) {
      return cachedSettings.containsKey(connectionName);
   }

   /**
    * Overwrites any saved entry, unlike ensureCachedSettings.
    */
   private static void cacheSettings(String connectionName) {
      cachedSettings.put(connectionName, Win32ProxySettingsImpl.getWin32Proxy(connectionName));
   }

   /**
    * Same first-write-only rule as ensureCachedSettings, applied to the WinHTTP entry.
    */
   private static void ensureWinHttpSettingsCached() {
      if (!hasCachedSettings("Charles.WinHttp")) {
         cachedSettings.put("Charles.WinHttp", Win32WinHttpProxySettingsImpl.getWin32Proxy());
      }

   }

   private static void cacheWinHttpSettings() {
      cachedSettings.put("Charles.WinHttp", Win32WinHttpProxySettingsImpl.getWin32Proxy());
   }

   /**
    * A port of -1 means that protocol is not proxied. Nothing happens at all unless the native
    * library is loaded.
    */
   public static void enableProxy(int httpPort, int socksPort, List<String> bypassProtocols) {
      if (Win32Manager.isCharlesWin32Loaded()) {
         Win32ProxySettings newSettings = new Win32ProxySettings();
         newSettings.setFlags(3);
         if (httpPort != -1 && socksPort != -1) {
            newSettings.setProxyServer("http=127.0.0.1:" + httpPort + "; https=127.0.0.1:" + httpPort + "; socks=127.0.0.1:" + socksPort);
         } else if (httpPort != -1) {
            newSettings.setProxyServer("http=127.0.0.1:" + httpPort + "; https=127.0.0.1:" + httpPort);
         } else if (socksPort != -1) {
            newSettings.setProxyServer("socks=127.0.0.1:" + socksPort);
         } else {
            newSettings.setProxyServer("");
         }

         String proxyBypass = "";
         // Entries are joined with single spaces: ["a", "b"] builds "a b " and the substring drops
         // the trailing space, giving "a b". A null or empty list gives "".
         if (bypassProtocols != null && !bypassProtocols.isEmpty()) {
            StringBuffer string = new StringBuffer();

            for(int ii = 0; ii < bypassProtocols.size(); ++ii) {
               string.append(bypassProtocols.get(ii));
               string.append(' ');
            }

            proxyBypass = string.substring(0, string.length() - 1);
         }

         newSettings.setProxyBypass(proxyBypass);

         try {
            // The original settings of each connection are remembered so they can be restored later
            String defaultConnection = null;
            // null is used both as the connection name and as its cache key; HashMap accepts a
            // null key.
            ensureCachedSettings((String)defaultConnection);
            Win32ProxySettingsImpl.setWin32Proxy(defaultConnection, newSettings);

            // Each listed connection is saved just before it is overwritten. If a write throws,
            // the connections saved so far are the ones the catch block puts back.
            for(String otherConnection : Win32ProxySettingsImpl.getWin32Connections()) {
               ensureCachedSettings(otherConnection);
               Win32ProxySettingsImpl.setWin32Proxy(otherConnection, newSettings);
            }

            if (!hasCachedSettings("Charles.WinHttp")) {
               cacheWinHttpSettings();
            }

            // WinHTTP is written last, after its previous settings were saved just above.
            Win32WinHttpProxySettingsImpl.setWin32Proxy(newSettings);
            enabled = true;
            // Fired only after every setting was applied; on an exception the settings already
            // applied are restored from the cached originals.
            changeSupport.firePropertyChange("enabled", false, true);
         } catch (Exception e) {
            LOG.log(Level.WARNING, e.toString(), e);
            // Rollback runs only if enabled is still false. If the exception came from a listener
            // after enabled was set, nothing is undone and the cache is kept.
            if (!enabled) {
               for (Map.Entry<String, Win32ProxySettings> original : cachedSettings.entrySet()) {
                  try {
                     if (WINHTTP_KEY.equals(original.getKey()))
                        Win32WinHttpProxySettingsImpl.setWin32Proxy(original.getValue());
                     else
                        Win32ProxySettingsImpl.setWin32Proxy(original.getKey(), original.getValue());
                  } catch (Exception restoreError) {
                     LOG.log(Level.WARNING, restoreError.toString(), restoreError);
                  }
               }
               // A failed restore of one entry is logged and the loop moves on, so every saved
               // entry is tried before the cache is emptied.
               cachedSettings.clear();
            }
         }

      }
   }

   /**
    * Builds the same space-joined bypass string as the loop inside enableProxy.
    */
   private static String joinBypass(List<String> bypassProtocols) {
      String proxyBypass = "";
      if (bypassProtocols != null && !bypassProtocols.isEmpty()) {
         StringBuffer string = new StringBuffer();

         for(int ii = 0; ii < bypassProtocols.size(); ++ii) {
            string.append(bypassProtocols.get(ii));
            string.append(' ');
         }

         proxyBypass = string.substring(0, string.length() - 1);
      }

      return proxyBypass;
   }

   public static void disableProxy() {
      // Runs only while enabled, so calling it twice, or without a prior enable, does nothing.
      if (Win32Manager.isCharlesWin32Loaded() && cachedSettings != null && enabled) {
         try {
            // The default connection is restored under the same null key that enableProxy saved it
            // under.
            restoreConnection((String)null);
            List<String> connections = Win32ProxySettingsImpl.getWin32Connections();

            for(String otherConnection : connections) {
               restoreConnection(otherConnection);
            }

            Win32ProxySettings winHttpMemSettings = cachedSettings.get("Charles.WinHttp");
            if (winHttpMemSettings != null) {
               Win32ProxySettings winHttpSettings = Win32WinHttpProxySettingsImpl.getWin32Proxy();
               // If the live WinHTTP flags and server string equal the saved ones, writing them
               // back would change nothing, so the saved copy is switched to direct instead. Two
               // null server strings never count as equal here.
               if (winHttpSettings.getFlags() == winHttpMemSettings.getFlags() && winHttpSettings.getProxyServer() != null && winHttpMemSettings.getProxyServer() != null && winHttpSettings.getProxyServer().equals(winHttpMemSettings.getProxyServer())) {
                  winHttpMemSettings.setFlags(Win32ProxySettings.PROXY_TYPE_DIRECT);
                  if (LOG.isLoggable(Level.INFO)) {
                     LOG.info("Restore proxy settings for WinHTTP are same as active: Clearing proxy settings instead.");
                  }
               }

               Win32WinHttpProxySettingsImpl.setWin32Proxy(winHttpMemSettings);
            }

            // Reached only if every restore call returned without throwing. On an exception,
            // enabled and the cache stay as they were, so a later call can try again.
            enabled = false;
            cachedSettings.clear();
            changeSupport.firePropertyChange("enabled", true, false);
         } catch (Exception e) {
            LOG.log(Level.WARNING, e.toString(), e);
         }

      }
   }

   /**
    * Returns false when nothing was saved for this connection; otherwise returns the native
    * setter's result. It applies the same matching rule as the WinHTTP restore and changes the
    * saved object's flags in place.
    */
   private static boolean restoreConnection(String connection) {
      Win32ProxySettings memSettings = cachedSettings.get(connection);
      if (memSettings != null) {
         Win32ProxySettings settings = Win32ProxySettingsImpl.getWin32Proxy(connection);
         if (settings.getFlags() == memSettings.getFlags() && settings.getProxyServer() != null && memSettings.getProxyServer() != null && settings.getProxyServer().equals(memSettings.getProxyServer())) {
            memSettings.setFlags(Win32ProxySettings.PROXY_TYPE_DIRECT);
            if (LOG.isLoggable(Level.INFO)) {
               LOG.info("Restore proxy settings for " + connection + " are same as active: Clearing proxy settings instead.");
            }
         }

         return Win32ProxySettingsImpl.setWin32Proxy(connection, memSettings);
      } else {
         return false;
      }
   }

   /**
    * WinHTTP version of restoreConnection, keyed by "Charles.WinHttp"; it returns false when
    * nothing was saved.
    */
   private static boolean restoreWinHttp() {
      Win32ProxySettings memSettings = cachedSettings.get("Charles.WinHttp");
      if (memSettings != null) {
         Win32ProxySettings winHttpSettings = Win32WinHttpProxySettingsImpl.getWin32Proxy();
         if (winHttpSettings.getFlags() == memSettings.getFlags() && winHttpSettings.getProxyServer() != null && memSettings.getProxyServer() != null && winHttpSettings.getProxyServer().equals(memSettings.getProxyServer())) {
            memSettings.setFlags(Win32ProxySettings.PROXY_TYPE_DIRECT);
            if (LOG.isLoggable(Level.INFO)) {
               LOG.info("Restore proxy settings for WinHTTP are same as active: Clearing proxy settings instead.");
            }
         }

         return Win32WinHttpProxySettingsImpl.setWin32Proxy(memSettings);
      } else {
         return false;
      }
   }

   public static boolean isEnabled() {
      return enabled;
   }

   static {
      // Listeners are notified with this class as the event source.
      changeSupport = new PropertyChangeSupport(Win32ProxyManager.class);
   }
}
