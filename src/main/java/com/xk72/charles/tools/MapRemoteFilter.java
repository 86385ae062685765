/*
 * Proxy filter that redirects requests matching a configured source location to a destination,
 * rewriting protocol, host, port, path and query. update keeps only enabled mappings that have
 * both locations. Matching runs at most twice per request. receivedRequestAddress rewrites only
 * the host part, and receivedRequestURL rewrites path and query, reusing the mapping stored on the
 * event under the filter itself as key. The original protocol, host, path and query are saved as
 * event attributes for a note and for the reverse MappingRule built by getReverseMapping.
 * receivedRequestHeader then rewrites the Host header.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.net.CategoryMatcher;
import com.xk72.net.Location;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.proxy.http.HttpUtils;
import com.proxy.http.HttpUtils.UnsupportedProtocolException;
import com.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.reverse.AbstractReverseMappingFilter;
import com.xk72.proxy.reverse.MappingRule;
import com.xk72.util.RegexEscaper;
import com.xk72.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MapRemoteFilter extends AbstractReverseMappingFilter implements CharlesToolFilter {

    /**
     * Event attribute keys for the request's pre-mapping protocol, host (with any non-default
     * port), path and query.
     */
    private static final String origProtocol = "MapFilter.ORIG_PROTOCOL";
    private static final String origHost = "MapFilter.ORIG_HOST";
    private static final String origPath = "MapFilter.ORIG_PATH";
    private static final String origQuery = "MapFilter.ORIG_QUERY";

    /**
     * update replaces this list as a whole instead of editing it, so code still holding the
     * previous list keeps a consistent copy.
     */
    private List<MapTool$MapConfiguration$MapMapping> mappings;

    private final String tag;

    public MapRemoteFilter(String tag) {
        this.tag = tag;
    }

    @Override
    public final void update(Configuration configuration) {
        final List<MapTool$MapConfiguration$MapMapping> updatedMappings = new ArrayList<>();

        // Drops disabled mappings and those missing a source or destination, so rewriteLocation
        // can use both locations without null checks.
        for(MapTool$MapConfiguration$MapMapping map : ((MapTool$MapConfiguration) configuration).getMappings()) {
            if(map.isEnabled() && map.getSourceLocation() != null && map.getDestLocation() != null) {
                updatedMappings.add(map);
            }
        }

        mappings = updatedMappings;
    }

    private List<MapTool$MapConfiguration$MapMapping> getMappings() {
        return mappings;
    }

    private void setMappings(List<MapTool$MapConfiguration$MapMapping> mappings) {
        this.mappings = mappings;
    }

    @Override
    protected final boolean isReverseMappingEnabled() {
        return true;
    }

    @Override
    protected final MappingRule getReverseMapping(ProxyEvent e) {
        MapTool$MapConfiguration$MapMapping mapping = (MapTool$MapConfiguration$MapMapping) e.getAttribute(this);
        // There is no reverse rule when the request was not mapped, or when the mapping keeps the
        // original Host header.
        if(mapping == null || mapping.isPreserveHostHeader()) {
            return null;
        } else {
            String query = (String) e.getAttribute(origQuery);
            String path = (String) e.getAttribute(origPath);
            String host = (String) e.getAttribute(origHost);
            String protocol = (String) e.getAttribute(origProtocol);
            // origHost already includes any non-default port, e.g. "a.com:8080", and the port
            // argument is null.
            return new MapRuleView(this, protocol, host, null, path, mapping);
        }
    }

    @Override
    public final void receivedRequestAddress(ProxyEvent e) {
        Http2ProxyHandler.disablePushPromiseFor(e, mappings, "Push promise disabled due to matching Map Remote locations.");

        // hostOnly is true here: path and query are left for receivedRequestURL, and no note is
        // added yet.
        applyMapping(e, true);
    }

    @Override
    public final void receivedRequestURL(ProxyEvent e) {
        // A mapping stored by receivedRequestAddress means the host is already rewritten. Path and
        // query are saved again from the event as it stands now, then rewritten without matching a
        // second time.
        MapTool$MapConfiguration$MapMapping mapping = (MapTool$MapConfiguration$MapMapping) e.getAttribute(this);
        if(mapping != null) {
            e.setAttribute(origPath, e.getPath());
            e.setAttribute(origQuery, e.getQuery());

            rewriteLocation(e, mapping, false);

        } else {
            applyMapping(e, false);
        }
    }

    private boolean applyMapping(ProxyEvent e, boolean hostOnly) {
        // Returns false and leaves the event untouched when findMatch yields no mapping.
        MapTool$MapConfiguration$MapMapping mapping = CategoryMatcher.findMatch(e.toLocation(), mappings);
        if(mapping != null) {
            e.setAttribute(origProtocol, e.getProtocol());
            // The port is appended only when it is neither the default nor -1, e.g. a.com on port
            // 8080 over http gives "a.com:8080", while port 80 gives "a.com".
            e.setAttribute(origHost, e.getHost() + ((e.getPort() == e.getDefaultPort() || e.getPort() == -1) ? "" : ":" + e.getPort()));
            e.setAttribute(origPath, e.getPath());
            e.setAttribute(origQuery, e.getQuery());

            // Keeps an original host that was already set rather than overwriting it.
            if(e.getOriginalHost() == null) {
                e.setOriginalHost(e.getHost());
            }

            rewriteLocation(e, mapping, hostOnly);
            // Stored under the filter instance so later callbacks on the same event find this
            // mapping.
            e.setAttribute(this, mapping);

            return true;
        } else {
            return false;
        }
    }

    private void rewriteLocation(ProxyEvent e, MapTool$MapConfiguration$MapMapping mapping, boolean hostOnly) {
        Location dest = mapping.getDestLocation();

        String nProtocol = dest.getProtocol();
        String nPort = dest.getPort();
        String nHost = dest.getHost();

        if(!hostOnly) {
            // The note is added only on the full rewrite, built from the saved originals; a null
            // path is omitted, and a query is added with a leading "?".
            e.addToListAttribute("com.xk72.charles.NOTES", "Mapped from remote URL: " + e.getAttribute(origProtocol) + "://" + e.getAttribute(origHost) + (e.getAttribute(origPath) != null ? e.getAttribute(origPath) : "") + (e.getAttribute(origQuery) != null ? "?" + e.getAttribute(origQuery) : ""));
        }

        if(nProtocol != null) {
            e.setProtocol(nProtocol);

            try {
                // An unsupported protocol is ignored here: the protocol is still switched, but the
                // default port stays as it was.
                e.setDefaultPort(HttpUtils.defaultPort(nProtocol));

                // -1 means the request had no explicit port, so the remote port is reset to 0 as
                // in the other rewrites.
                if(e.getPort() == -1) {
                    e.setRemotePort(0);
                }
            } catch(UnsupportedProtocolException ignored) {
            }
        }
        if(nHost != null) {
            e.setHost(nHost);
            // Clearing the remote address drops any address already resolved for the old host.
            e.setRemoteAddress(null);

        }
        if(nPort != null) {
            try {
                // A non-numeric port is logged and the old port kept, but the remote port is still
                // reset below.
                e.setPort(Integer.parseInt(nPort));

            } catch(NumberFormatException ex) {
                MapTool.LOGGER.warning("Invalid new port in: " + nPort);
            }

            e.setRemotePort(0);

        } else if(nProtocol != null && nHost != null) {
            e.setPort(-1);
            e.setRemotePort(0);
        }

        if(!hostOnly) {
            Location source = mapping.getSourceLocation();

            String nPath;
            if((nPath = dest.getPath()) != null) {
                // The destination path acts as a prefix: whatever relativePath returns for the
                // request path is appended, or nothing if it returns null.
                String rp = CategoryMatcher.relativePath(source, e.getPath());
                nPath += rp != null ? rp : "";
                e.setPath(nPath);
            }

            String nQuery;
            // A blank destination query counts as absent, and "-" means remove the query.
            if((nQuery = dest.getQuery() != null && !dest.getQuery().trim().isEmpty() ? dest.getQuery().trim() : null) != null) {
                // With no request query, the destination query is set as is; "-" leaves the query
                // empty.
                if(e.getQuery() == null) {
                    if(!"-".equals(nQuery)) {
                        e.setQuery(nQuery);
                    }

                } else {
                    if(source.getQuery() == null) {
                        // A source with no query pattern appends the destination query, e.g. "a=1"
                        // becomes "a=1&b=2", or removes the query for "-".
                        e.setQuery("-".equals(nQuery) ? null : e.getQuery() + "&" + nQuery);
                    } else {
                        // Every match of the source query pattern is replaced by the destination
                        // query, or by nothing for "-". quoteReplacement makes "$" and "\"
                        // literal, and an empty result clears the query.
                        String sourceQuery = RegexEscaper.escape(source.getQuery());
                        String nq = "-".equals(nQuery) ? "" : Matcher.quoteReplacement(nQuery);
                        String qry = Pattern.compile(sourceQuery).matcher(e.getQuery()).replaceAll(nq);
                        if(!StringUtils.isEmpty(qry)) {
                            e.setQuery(qry);
                        } else {
                            e.setQuery(null);
                        }
                    }
                }
            }
        }

        // Every rewrite, host-only or full, tags the event.
        e.addTag(tag);
    }

    @Override
    public final void receivedRequestHeader(ProxyEvent e) {
        MapTool$MapConfiguration$MapMapping mapping = (MapTool$MapConfiguration$MapMapping) e.getAttribute(this);
        if(mapping == null || mapping.isPreserveHostHeader()) {
            return;
        }

        Fields requestHeader = e.getRequestHeader();
        if(requestHeader != null) {
            String host;
            // The Host header gets ":port" only for an explicit port, e.g. a.com with 8443 gives
            // "a.com:8443", and port -1 gives "a.com".
            if(e.getPort() == -1) {
                host = e.getHost();
            } else {
                host = e.getHost() + ":" + e.getPort();
            }

            // The header is written only when it differs, leaving a matching value untouched.
            if(!host.equals(requestHeader.getHost())) {
                requestHeader.setHost(host);
            }
        }
    }

    @Override
    public final int getOrder() {
        return 10;
    }
}
