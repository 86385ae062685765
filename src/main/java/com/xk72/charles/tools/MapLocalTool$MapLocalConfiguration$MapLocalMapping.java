/*
 * Holds one local mapping rule: the source Location to match, the local destination path as a
 * plain string, and flags for enabled and case-sensitive. New instances start enabled and
 * case-sensitive. The no-argument constructor leaves source and destination null until setters or
 * the form fill them. XStream stores it under the alias mapLocalMapping, and matching code reaches
 * the source through getLocation.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.EnableableItem;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;
import com.xk72.util.ConfigClassMarker;
import com.xk72.util.ObjectStoreMarker;
import com.xk72.util.PublicCloneable;

@XStreamAlias("mapLocalMapping")
@ConfigClassMarker
@ObjectStoreMarker
public class MapLocalTool$MapLocalConfiguration$MapLocalMapping implements EnableableItem, ClientSSLCertificateEntry, PublicCloneable {
    private Location sourceLocation;
    private String dest;
    private boolean enabled = true;
    private boolean caseSensitive = true;

    public MapLocalTool$MapLocalConfiguration$MapLocalMapping() {
    }

    public MapLocalTool$MapLocalConfiguration$MapLocalMapping( Location sourceLocation, String dest, boolean caseSensitive) {
        this.sourceLocation = sourceLocation;
        this.dest = dest;
        this.caseSensitive = caseSensitive;
    }

    @Override
    public MapLocalTool$MapLocalConfiguration$MapLocalMapping clone() {
        try {
            // Object.clone makes a shallow copy, so the copy shares the same Location instance
            // with the original; if CloneNotSupportedException is thrown, null is returned
            // instead.
            return ( MapLocalTool$MapLocalConfiguration$MapLocalMapping ) super.clone();
        } catch ( CloneNotSupportedException e ) {
            return null;
        }
    }

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public Location getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(Location sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    // for matching
    @Override
    public Location getLocation() {
        // This returns sourceLocation whether it is set or not, so a mapping with no source gives
        // the matcher null.
        if ( sourceLocation != null ) {
            return sourceLocation;
        }

        return null;
    }

    @Deprecated
    public String getSource() {
        // This returns null whatever the source is; the source is only exposed as a Location.
        return null;
    }

    @Deprecated
    public void setSource( String source ) {
        // A string is parsed into a new Location that replaces any existing source; null leaves
        // the current source unchanged.
        if ( source != null ) {
            this.sourceLocation = new Location( source );
        }
    }
}
