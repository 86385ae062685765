/*
 * Java side of calls into the native library loaded by the static block, covering App Nap activity
 * and the system proxy helper. The proxy methods return Futures, so callers block on get to read
 * each result.
 */
package com.xk72.charles.macos;

import java.util.concurrent.Future;

public class MacOSNative {

    public native static boolean beginAppNapActivity();
    public native static boolean endAppNapActivity();

    public native static Future<Boolean> isProxyHelperAvailable();

    public native static void installProxyHelper() throws MacOSProxyHelperException;

    public native static Future<String> dumpProxies();

    public native static Future<String> enableProxies(int port, int proxyPort, String hostName);

    public native static Future<Boolean> restoreProxies(String saved);

    public native static Future<Boolean> resetProxies();

    public static class MacOSProxyHelperException extends Exception {

        public MacOSProxyHelperException() { }

        public MacOSProxyHelperException(String message, Throwable cause) {
            super(message, cause);
        }

        public MacOSProxyHelperException(String message) {
            super(message);
        }

        public MacOSProxyHelperException(Throwable cause) {
            super(cause);
        }
    }

    static {
        // Runs on first use of the class; a missing library makes loadLibrary throw
        // UnsatisfiedLinkError.
        System.loadLibrary("charles");
    }
}
