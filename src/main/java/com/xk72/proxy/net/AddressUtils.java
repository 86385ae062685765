package com.xk72.proxy.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address helpers for values stored as text.
 */
public final class AddressUtils {

    private AddressUtils() {
    }

    /**
     * Reads an address in the form InetAddress.toString() writes, "name/literal" or "/literal",
     * keeping the name without a lookup. Text without a '/' is resolved as a host name or literal.
     */
    public static InetAddress getByName(String address) throws UnknownHostException {
        int slash = address.indexOf('/');
        if (slash < 0)
            return InetAddress.getByName(address);

        String name = address.substring(0, slash);
        // A literal after the slash is parsed without a DNS lookup.
        InetAddress literal = InetAddress.getByName(address.substring(slash + 1));
        return InetAddress.getByAddress(name.isEmpty() ? null : name, literal.getAddress());
    }
}
