package com.xk72.charles.tools.lib;

import com.xk72.net.ClientSSLCertificateEntry;

import java.util.Collection;

/**
 * A tool configuration that acts on a list of locations. When the tool is updated, open
 * connections to these locations are interrupted so the next request sees the new settings.
 */
public interface LocationUsingToolConfiguration {

    Collection<? extends ClientSSLCertificateEntry> getUsedLocations();
}
