package com.xk72.charles.win32;

/**
 * The WinHTTP proxy settings, read and written by the charles_win32 native library that Win32Manager loads.
 */
public class Win32WinHttpProxySettingsImpl {
   public static native Win32ProxySettings getWin32Proxy();

   /**
    * Returns whether the native library applied the settings.
    */
   public static native boolean setWin32Proxy(Win32ProxySettings settings);
}
