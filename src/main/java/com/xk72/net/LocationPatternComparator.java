package com.xk72.net;

import java.util.Comparator;

/**
 * Orders location entries for display: by host, then protocol, port, path and query. Empty parts
 * sort first.
 */
public class LocationPatternComparator implements Comparator<ClientSSLCertificateEntry> {
    /**
     * Case-insensitive, so "Example.com" and "example.com" sort together. Null parts sort before
     * empty ones.
     */
    private static final Comparator<String> PART = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

    /**
     * An entry with no location sorts before all others.
     */
    private static final Comparator<Location> LOCATION = Comparator.nullsFirst(Comparator
            .comparing(Location::getHost, PART)
            .thenComparing(Location::getProtocol, PART)
            .thenComparing(Location::getPort, PART)
            .thenComparing(Location::getPath, PART)
            .thenComparing(Location::getQuery, PART));

    @Override
    public int compare(ClientSSLCertificateEntry a, ClientSSLCertificateEntry b) {
        return LOCATION.compare(a.getLocation(), b.getLocation());
    }
}
