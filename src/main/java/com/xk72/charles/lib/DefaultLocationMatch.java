package com.xk72.charles.lib;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;

/**
 * A location pattern in a list of patterns, such as the hosts to proxy with SSL or to ignore; it
 * can be switched off without removing it.
 */
@XStreamAlias("locationMatch")
public class DefaultLocationMatch implements ClientSSLCertificateEntry, EnableableItem {

    private Location location;
    private boolean enabled = true;

    public DefaultLocationMatch(Location location) {
        this.location = location;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DefaultLocationMatch)) {
            return false;
        }
        DefaultLocationMatch other = (DefaultLocationMatch) obj;
        // enabled is part of equality and of the hash, so changing it changes hashCode. An entry
        // held in a hash set or map must be taken out before setEnabled and put back after.
        return enabled == other.enabled && (location == null ? other.location == null : location.equals(other.location));
    }

    @Override
    public int hashCode() {
        return 31 * (location == null ? 0 : location.hashCode()) + (enabled ? 1 : 0);
    }

    @Override
    public String toString() {
        // A null location prints as "null".
        return String.valueOf(location);
    }
}
