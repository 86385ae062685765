/*
 * Serves matching requests from local files or directories instead of the remote server. update
 * keeps the usable mappings. At the URL stage, findLocalFile walks the matching mappings and
 * returns the first that yields an existing file, noting each one it rejects on the event. On a
 * hit, a MapLocalServer (SSL variant for https) is run in the background for that file and the
 * event is pointed at the loopback address and that server's port.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.PathUtils;
import com.xk72.net.Location;
import com.xk72.net.CategoryMatcher;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.proxy.http.HttpUtils;
import com.proxy.http2.Http2ProxyHandler;
import com.xk72.util.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public final class MapLocalFilter extends ProxyAdapter implements CharlesToolFilter {
    private static final Logger log = Logger.getLogger("com.xk72.charles.tools.MapLocalTool.MapLocalFilter");

    private final String tag;
    /**
     * Null until update runs; holds only enabled mappings with a source location and a non-empty
     * destination.
     */
    private List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings;

    public MapLocalFilter(String tag) {
        this.tag = tag;
    }

    @Override
    public final void update(Configuration configuration) {
        mappings = new ArrayList<MapLocalTool$MapLocalConfiguration$MapLocalMapping>();
        for (MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping : ((MapLocalTool$MapLocalConfiguration) configuration).getMappings()) {
            if (mapping.isEnabled() &&
                    mapping.getSourceLocation() != null &&
                    mapping.getDest() != null &&
                    mapping.getDest().length() > 0) {
                mappings.add(mapping);
            }
        }
    }

    /**
     * Returns null when the request has no path or no matching mapping yields a servable file;
     * each rejected mapping is logged, noted and skipped rather than ending the search.
     */
    private File findLocalFile(ProxyEvent event) throws IOException {
        if (event.getPath() == null)
            return null;
        
        Location location = event.toLocation();
        for (MapLocalTool$MapLocalConfiguration$MapLocalMapping entry : CategoryMatcher.findMatches(location, mappings)) {
            Location sourceLocation = entry.getSourceLocation();

            String dest = entry.getDest();
            if (dest.startsWith("~/"))
                dest = System.getProperty("user.home") + dest.substring(1);

            boolean caseSensitive = entry.isCaseSensitive();

            File destFile = new File(dest);
            if (!destFile.exists()) {
                log.warning("Map Local: " + sourceLocation + ": destination doesn't exist: " + dest);
                event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: destination doesn't exist: " + dest);
                continue;
            }

            // A destination that is a plain file is served for every request the mapping matches,
            // whatever the sub-path.
            if (!destFile.isDirectory())
                return destFile;

            String subPathAndQuery = CategoryMatcher.relativePath(sourceLocation, event.getPath());
            // The request path below the source location, in local form, is appended after a
            // leading slash; a null relative path gives "/", the directory itself, which the
            // isFile check below rejects.
            subPathAndQuery = "/" + (subPathAndQuery != null ? PathUtils.toLocalPath(subPathAndQuery) : "");
            File candidate = new File(destFile, subPathAndQuery);
            // Rejects sub-paths such as "/../secret" that resolve outside the destination
            // directory.
            if (!isWithinDirectory(destFile, candidate)) {
                log.warning("Map Local: " + sourceLocation + ": requested file is outside the destination so not serving: " + candidate);
                event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: requested file is outside the destination so not serving: " + candidate);
                continue;
            }
            if (!candidate.exists() || !candidate.isFile()) {
                log.warning("Map Local: " + sourceLocation + ": requested file doesn't exist so not serving: " + candidate);
                event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: requested file doesn't exist so not serving: " + candidate);
                continue;
            }

            // Checked only when the mapping asks for it, so otherwise a case-insensitive file
            // system lets "Index.HTML" hit "index.html".
            if (caseSensitive && !isExactCaseMatch(destFile, candidate)) {
                log.warning("Map Local: " + sourceLocation + ": requested file doesn't exist case-sensitive so not serving: " + candidate);
                event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: requested file doesn't exist case-sensitive so not serving: " + candidate);
                continue;
            }

            return candidate;
        }

        return null;
    }

    // Expands a leading ~/ to the user's home directory.
    private static String expandHomePath(String path) {
        if (path.startsWith("~/"))
            path = System.getProperty("user.home") + path.substring(1);
        return path;
    }

    @Override
    public final void receivedRequestAddress(ProxyEvent event) {
        Http2ProxyHandler.disablePushPromiseFor(event, mappings, "Push promise disabled due to matching Map Local locations.");
    }

    @Override
    public final void receivedRequestURL(ProxyEvent event) throws ProxyException {
        try {
            File localFile = findLocalFile(event);
            if (localFile != null) {
                MapLocalServer server = HttpUtils.isHttpsScheme(event.getProtocol()) ? new SslLocalSocketServer(localFile) : new MapLocalServer(localFile);
                BackgroundExecutor.execute(server);

                // getByName(null) gives the loopback address, so the request goes to the local
                // server's port instead of the original host.
                event.setRemoteAddress(InetAddress.getByName(null));
                event.setRemotePort(server.getLocalPort());
                event.addToListAttribute("com.xk72.charles.NOTES", "Mapped to local file: " + localFile);
                event.addTag(tag);
            }
        } catch (IOException e) {
            throw new ProxyException(e);
        }
    }

    private static boolean isWithinDirectory(File root, File candidate) {
        java.nio.file.Path rootPath = root.toPath().toAbsolutePath().normalize();
        // E.g. root "/srv/www" and candidate "/srv/www/../etc/x" normalize to "/srv/etc/x", which
        // fails; Path.startsWith compares whole name elements, so "/srv/www2" is not inside
        // "/srv/www".
        java.nio.file.Path candidatePath = candidate.toPath().toAbsolutePath().normalize();
        return candidatePath.startsWith(rootPath);
    }

    private static boolean isExactCaseMatch(File root, File candidate) throws IOException {
        // Walks from the candidate up to the root, comparing each name with its canonical form;
        // "Index.html" stored on disk as "index.html" fails.
        while (candidate != null && !candidate.equals(root)) {
            String requestedName = candidate.getName();
            String actualName = candidate.getCanonicalFile().getName();
            if (!requestedName.equals(actualName))
                return false;

            candidate = candidate.getParentFile();
        }
        return true;
    }

    @Override
    public final int getOrder() {
        return 72;
    }
}
