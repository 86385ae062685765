/*
 * One remote mapping rule: a source Location to match, a destination Location to send to, a flag
 * for keeping the host in header fields, and an enabled flag. New instances start enabled with the
 * host not preserved. XStream stores it as mapMapping. The deprecated string constructor and
 * setters turn text into Locations: the source through the Location constructor and the
 * destination through Location.parseURL.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.EnableableItem;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;
import com.xk72.util.ConfigClassMarker;
import com.xk72.util.ObjectStoreMarker;
import com.xk72.util.PublicCloneable;

@XStreamAlias("mapMapping")
@ConfigClassMarker
@ObjectStoreMarker
public class MapTool$MapConfiguration$MapMapping implements EnableableItem, ClientSSLCertificateEntry, PublicCloneable {
    private Location sourceLocation;
    private Location destLocation;
    private boolean preserveHostHeader = false;
    private boolean enabled = true;

    public MapTool$MapConfiguration$MapMapping() {
    }

    public MapTool$MapConfiguration$MapMapping( Location sourceLocation, Location destLocation ) {
        this.sourceLocation = sourceLocation;
        this.destLocation = destLocation;
    }

    @Deprecated
    public MapTool$MapConfiguration$MapMapping( String source, String dest ) {
        this.sourceLocation = new Location( source );
        this.destLocation = Location.parseURL(dest);
    }

    @Override
    public MapTool$MapConfiguration$MapMapping clone() {
        try {
            // Object.clone makes a shallow copy, so the copy and the original share both Location
            // instances; if CloneNotSupportedException is thrown, null is returned instead.
            return ( MapTool$MapConfiguration$MapMapping ) super.clone();
        } catch ( CloneNotSupportedException e ) {
            return null;
        }
    }

    public Location getDestLocation() {
        return destLocation;
    }

    public void setDestLocation( Location destLocation ) {
        this.destLocation = destLocation;
    }

    public Location getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation( Location sourceLocation ) {
        this.sourceLocation = sourceLocation;
    }

    public boolean isPreserveHostHeader() {
        return preserveHostHeader;
    }

    public void setPreserveHostHeader( boolean preserveHostHeader ) {
        this.preserveHostHeader = preserveHostHeader;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // for matching
    @Override
    public Location getLocation() {
        // This is the same as getSourceLocation, so matching looks only at the source, never at
        // the destination.
        return getSourceLocation();
    }

    @Deprecated
    public String getSource() {
        // This returns null whatever the source is.
        return null;
    }

    @Deprecated
    public void setSource( String source ) {
        if ( source != null ) {
            this.sourceLocation = new Location( source );
        }
    }

    @Deprecated
    public String getDest() {
        // This returns null whatever destLocation holds.
        return null;
    }

    @Deprecated
    public void setDest( String dest ) {
        if ( dest != null ) {
            // A null string leaves the destination unchanged; otherwise the destination is
            // replaced by the parsed URL.
            this.destLocation = Location.parseURL( dest );
        }
    }
}
