package com.proxy.http;

/**
 * Network preferences set from the proxy configuration and read when connecting.
 */
public final class NetworkSettings {

    /**
     * volatile so a change made by the configuration code is seen by connecting threads without
     * locking.
     */
    private static volatile boolean preferIPv6Addresses = false;

    private NetworkSettings() {
    }

    public static boolean isPreferIPv6Addresses() {
        return preferIPv6Addresses;
    }

    /**
     * When true, resolved IPv6 addresses are tried before IPv4 ones; otherwise IPv4 comes first.
     */
    public static void setPreferIPv6Addresses(boolean prefer) {
        preferIPv6Addresses = prefer;
    }
}
