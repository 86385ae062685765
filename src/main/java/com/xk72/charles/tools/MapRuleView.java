/*
 * Adapts a remote mapping to the MappingRule interface. The scheme, host, port and path strings
 * are given to the constructor already split and are returned unchanged. Source and destination
 * lookups go to the wrapped mapping on each call, so later changes to the mapping's Locations show
 * through, while the four strings stay as given.
 */
package com.xk72.charles.tools;

import com.xk72.net.Location;
import com.xk72.proxy.reverse.MappingRule;

/**
 * Given a MapMapping, present it in the way we want to be able to match it within the common pattern matching code
 */
final class MapRuleView implements MappingRule {
    private String scheme;
    private String host;
    private String port;
    private String path;
    private MapTool$MapConfiguration$MapMapping mapping;
    private MapRemoteFilter owner;

    MapRuleView(MapRemoteFilter owner, String scheme, String host, String port, String path, MapTool$MapConfiguration$MapMapping mapping) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
        this.mapping = mapping;
    }

    @Override
    public final String getScheme() {
        return scheme;
    }

    @Override
    public final String getHost() {
        return host;
    }

    @Override
    public final String getPort() {
        return port;
    }

    @Override
    public final String getPath() {
        return path;
    }

    @Override
    public final Location getSourceLocation() {
        // mapping must not be null; both Location getters dereference it on every call.
        return mapping.getSourceLocation();
    }

    @Override
    public final Location getDestLocation() {
        return mapping.getDestLocation();
    }
}
