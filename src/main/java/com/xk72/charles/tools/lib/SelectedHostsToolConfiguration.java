/*
 * Adds to an enabled tool's configuration the choice between all locations and only the listed
 * ones, plus the list of location patterns. Each setter reports the old and new value through
 * firePropertyChange.
 */
package com.xk72.charles.tools.lib;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;

/**
 * Configuration of a tool that applies either to all locations or only to the selected ones.
 */
@XStreamAlias("selectedHostsTool")
public class SelectedHostsToolConfiguration extends AbstractEnabledToolConfiguration {

    /**
     * False by default, so the tool applies to all locations.
     */
    private boolean useSelectedLocations;
    /**
     * Starts as a new LocationPatternConfiguration, so a fresh configuration can be read before
     * any setLocations call.
     */
    private LocationPatternConfiguration locations = new LocationPatternConfiguration();

    public boolean isUseSelectedLocations() {
        return useSelectedLocations;
    }

    public void setUseSelectedLocations(boolean useSelectedLocations) {
        boolean old = this.useSelectedLocations;
        this.useSelectedLocations = useSelectedLocations;
        firePropertyChange("useSelectedLocations", old, useSelectedLocations);
    }

    public LocationPatternConfiguration getLocations() {
        return locations;
    }

    public void setLocations(LocationPatternConfiguration locations) {
        LocationPatternConfiguration old = this.locations;
        this.locations = locations;
        firePropertyChange("locations", old, locations);
    }

}
