package com.xk72.charles.model;

import com.xk72.net.Location;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One directory of a host's URL space. The path name is a single segment without slashes; the
 * full path name joins the segments from the host down, so Host > a > b gives "/a/b".
 */
public class Path extends ModelNode {

    private static final long serialVersionUID = 1L;

    private String pathName;

    public Path() {
    }

    public Path(String pathName) {
        this.pathName = pathName;
    }

    public String getPathName() {
        return pathName;
    }

    /**
     * A host gives "", as it is the root of its paths.
     */
    public String getFullPathName() {
        StringBuilder result = new StringBuilder();
        // Walks up, prepending "/" and each name: b gives "/b", then a gives "/a/b". A Host adds
        // nothing and stops the walk.
        for (ModelNode node = this; node instanceof Path && !(node instanceof Host); node = node.getParent()) {
            result.insert(0, ((Path) node).getPathName());
            result.insert(0, '/');
        }
        return result.toString();
    }

    /**
     * The nearest Host at or above this node, or null when the path is not attached to one.
     */
    public Host getHost() {
        ModelNode node = this;
        while (node != null && !(node instanceof Host)) {
            node = node.getParent();
        }
        // Null when no Host was found; the cast passes null through.
        return (Host) node;
    }

    /**
     * The URL of this directory, ending in a slash.
     */
    public URL toURL() throws MalformedURLException {
        Host host = getHost();
        URL hostURL = (host != null) ? host.toURL() : null;
        if (hostURL == null) {
            throw new MalformedURLException("No host URL for path " + getFullPathName());
        }
        // The trailing slash makes the last segment a directory: a > b resolves to "/a/b/" on the
        // host.
        return new URL(hostURL, getFullPathName() + "/");
    }

    @Override
    public String toString() {
        return pathName;
    }

    /**
     * Matches everything below this directory.
     */
    @Override
    public Location toLocation() {
        Host host = getHost();
        if (host == null) {
            return null;
        }
        return new Location(host.getProtocol(), host.getHostName(), host.getActualPort(), getFullPathName() + "/*", null);
    }
}
