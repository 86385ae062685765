package com.xk72.proxy.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Tests on host strings taken from requests and addresses.
 */
public final class Extractor {

    private Extractor() {
    }

    /**
     * True if the text is a bracketed IPv6 literal such as "[::1]". Only literals are parsed: in
     * brackets the JDK never falls back to a name lookup.
     */
    public static boolean isValidAddress(String host) {
        // Input shorter than 3 characters, including "[]", is rejected. Unbracketed names never
        // reach getByName, which would resolve them through DNS.
        if (host.length() < 3 || host.charAt(0) != '[' || host.charAt(host.length() - 1) != ']')
            return false;
        try {
            InetAddress.getByName(host);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
