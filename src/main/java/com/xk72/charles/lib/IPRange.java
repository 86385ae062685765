/*
 * Parses range text into the network's address bytes and a prefix length, which match then
 * compares bit by bit. setRange converts the wildcard form to the same bytes and prefix as CIDR
 * and checks everything before it assigns any field, so a rejected text leaves the previous range
 * in place.
 */
package com.xk72.charles.lib;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A range of IP addresses written as one address ("192.168.1.10"), a network in CIDR notation
 * ("192.168.0.0/16", "fe80::/10") or an IPv4 address with '*' for whole octets ("10.0.*.*").
 */
public class IPRange {

    private String range;
    private byte[] network;
    private int prefixLength;

    public IPRange() {
    }

    public IPRange(String range) {
        setRange(range);
    }

    public static IPRange parseRange(String range) {
        return new IPRange(range);
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        String text = range.trim();
        String address = text;
        // -1 marks a text with no prefix, which later becomes the full bit length, a single
        // address.
        int prefix = -1;
        int slash = text.indexOf('/');
        if (slash >= 0) {
            address = text.substring(0, slash);
            try {
                prefix = Integer.parseInt(text.substring(slash + 1).trim());
            } catch (NumberFormatException e) {
                throw new IPRangeFormatException("Invalid prefix length in " + range);
            }
        } else if (address.indexOf('*') >= 0) {
            // The -1 limit keeps trailing empty parts, so a dangling dot still counts as a part
            // and is then rejected instead of being dropped.
            String[] octets = address.split("\\.", -1);
            if (octets.length != 4) {
                throw new IPRangeFormatException("Invalid IP range " + range);
            }
            prefix = 0;
            boolean wildcard = false;
            for (int i = 0; i < 4; i++) {
                if (octets[i].equals("*")) {
                    octets[i] = "0";
                    wildcard = true;
                } else if (wildcard) {
                    throw new IPRangeFormatException("'*' may only stand for the last octets in " + range);
                } else {
                    prefix += 8;
                }
            }
            address = String.join(".", octets);
        }
        byte[] bytes = toBytes(address, range);
        if (prefix == -1) {
            prefix = bytes.length * 8;
        }
        if (prefix < 0 || prefix > bytes.length * 8) {
            throw new IPRangeFormatException("Invalid prefix length in " + range);
        }
        this.network = bytes;
        this.prefixLength = prefix;
        this.range = text;
    }

    /**
     * Only literal addresses are accepted, so no name is looked up.
     */
    private static byte[] toBytes(String address, String range) {
        // Text must be a dotted quad of one to three digits per octet, or contain ':' and only hex
        // digits, colons and dots, before it reaches getByName.
        boolean ipv4 = address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
        if (!ipv4 && (address.indexOf(':') < 0 || !address.matches("[0-9A-Fa-f:.]+"))) {
            throw new IPRangeFormatException("Invalid IP address in " + range);
        }
        try {
            return InetAddress.getByName(address).getAddress();
        } catch (UnknownHostException e) {
            throw new IPRangeFormatException("Invalid IP address in " + range);
        }
    }

    /**
     * False for an address of the other family, and for a range that was never set.
     */
    public boolean match(InetAddress address) {
        byte[] bytes = address.getAddress();
        if (network == null || bytes.length != network.length) {
            return false;
        }
        int bits = prefixLength;
        // With prefix 20, bytes 0 and 1 are compared whole, byte 2 under mask 0xF0, and the loop
        // then stops; prefix 0 compares nothing and matches every address of the same family.
        for (int i = 0; i < bytes.length && bits > 0; i++, bits -= 8) {
            int mask = bits >= 8 ? 0xff : (0xff << (8 - bits)) & 0xff;
            if ((bytes[i] & mask) != (network[i] & mask)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // The trimmed text given to setRange, or null if none was set.
        return range;
    }

    /**
     * Thrown for text that is not a range; unchecked, so table cells and settings can set ranges
     * directly.
     */
    public static class IPRangeFormatException extends IllegalArgumentException {
        public IPRangeFormatException(String message) {
            super(message);
        }
    }
}
