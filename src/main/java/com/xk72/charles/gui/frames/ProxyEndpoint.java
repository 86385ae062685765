/*
 * Value object for a proxy target's address, port and optional name. Equality and hashing cover
 * all three fields, so instances can be compared and used as hash keys, and toString renders the
 * endpoint for display.
 */
package com.xk72.charles.gui.frames;

import com.xk72.util.CollectionUtil;

import java.net.InetAddress;

final class ProxyEndpoint {

    private InetAddress address;
    private int port;
    private String name;

    public ProxyEndpoint(InetAddress address,
                         int port,
                         String name) {
        this.address = address;
        this.port = port;
        this.name = name;
    }

    public final int hashCode() {
        int hashCode = 31 + address.hashCode();
        // A null name contributes 0 to the hash, and port is mixed in last.
        hashCode = 31 * hashCode + (name == null ? 0 : name.hashCode());
        hashCode = 31 * hashCode + port;
        return hashCode;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;

        ProxyEndpoint p = (ProxyEndpoint) other;
        if (port != p.port || !address.equals(p.address) || !CollectionUtil.equal(name, p.name)) return false;
        return true;
    }

    public final String toString() {
        // Without a name only address:port is shown. With one, for example name upstream and port
        // 8080, the text is "upstream proxy to", then the address, then ":8080".
        if (name == null) {
            return address + ":" + port;
        }

        return name + " proxy to " + address + ":" + port;
    }
}
