package com.xk72.charles.win32;

import java.util.List;

/**
 * The WinINet proxy settings of each Windows network connection, read and written by the charles_win32 native
 * library that Win32Manager loads. A null connection name is the default connection.
 */
public class Win32ProxySettingsImpl {
   public static native Win32ProxySettings getWin32Proxy(String connectionName);

   /**
    * Returns whether the native library applied the settings.
    */
   public static native boolean setWin32Proxy(String connectionName, Win32ProxySettings settings);

   /**
    * The names that getWin32Proxy and setWin32Proxy accept.
    */
   public static native List<String> getWin32Connections();
}
