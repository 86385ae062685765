package com.xk72.proxy.dns;

import com.proxy.http.NetworkSettings;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Host name lookup for outgoing connections, ordered by the IPv6 preference in NetworkSettings.
 */
public final class DnsResolver {

    private DnsResolver() {
    }

    /**
     * All addresses of the host, the preferred family first; within a family the resolver's own
     * order is kept (the sort is stable).
     *
     * @throws UnknownHostException if the host has no address
     */
    public static InetAddress[] resolve(String host) throws UnknownHostException {
        final InetAddress[] addresses = InetAddress.getAllByName(host);
        final boolean preferIPv6 = NetworkSettings.isPreferIPv6Addresses();
        // The key is 0 for the preferred family and 1 otherwise; for example, with IPv6 preferred,
        // [v4a, v6a, v4b] becomes [v6a, v4a, v4b].
        Arrays.sort(addresses, Comparator.comparingInt(a -> (a instanceof Inet6Address) == preferIPv6 ? 0 : 1));
        return addresses;
    }
}
