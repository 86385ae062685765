/*
 * Holds one connection's proxy flags, server string and bypass list, as read from or written to
 * the system. PROXY_TYPE_DIRECT is the flag value the proxy manager writes when a saved setting
 * matches the live one.
 */
package com.xk72.charles.win32;

import java.util.logging.Logger;

public class Win32ProxySettings {
   private static final Logger LOG = Logger.getLogger("com.xk72.charles.win32.Win32ProxySettings");
   public static final int PROXY_TYPE_DIRECT = 1;
   public static final int PROXY_TYPE_PROXY = 2;
   private int flags;
   private String proxyServer;
   private String proxyBypass;

   public int getFlags() {
      return this.flags;
   }

   public void setFlags(int flags) {
      this.flags = flags;
   }

   public String getProxyBypass() {
      return this.proxyBypass;
   }

   public void setProxyBypass(String proxyBypass) {
      this.proxyBypass = proxyBypass;
   }

   public String getProxyServer() {
      return this.proxyServer;
   }

   public void setProxyServer(String proxyServer) {
      this.proxyServer = proxyServer;
   }

   /**
    * Logs the given text at INFO; the object's fields are not included.
    */
   public void log(String message) {
      LOG.info(message);
   }
}
