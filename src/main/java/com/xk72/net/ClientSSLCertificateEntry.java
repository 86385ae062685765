package com.xk72.net;

/**
 * An entry in a list of locations (host lists, SSL locations, tool mappings, client certificates);
 * CategoryMatcher matches a Location against such lists.
 */
public interface ClientSSLCertificateEntry {
    /**
     * The location pattern of this entry; may be null, which matches nothing.
     */
    Location getLocation();

    /**
     * CategoryMatcher skips disabled entries unless the caller asks for them too.
     */
    boolean isEnabled();
}
