package com.xk72.charles.tools;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.CategoryMatcher;
import com.xk72.net.Location;

/**
 * Base of the filter tools that act on a list of selected locations, kept in a
 * SelectedHostsToolConfiguration. Locations are added and removed from the session popup menu.
 */
public abstract class AbstractLocationSelectingTool extends AbstractFilterTool implements LocationSelectingTool {

    protected AbstractLocationSelectingTool(String name) {
        super(name);
    }

    private LocationPatternConfiguration getLocations() {
        // The configuration must be a SelectedHostsToolConfiguration, or this cast throws
        // ClassCastException.
        return ((SelectedHostsToolConfiguration) getConfiguration()).getLocations();
    }

    @Override
    public boolean isSelectedLocation(Location location) {
        return CategoryMatcher.matches(location, getLocations().getLocationPatterns());
    }

    /**
     * Adds the location unless an enabled entry already matches it.
     */
    @Override
    public boolean selectLocation(Location location) {
        LocationPatternConfiguration locations = getLocations();
        // Already covered, possibly by a wider pattern, so nothing is added and nothing is saved.
        if (CategoryMatcher.matches(location, locations.getLocationPatterns())) {
            return false;
        }
        locations.addMatch(new DefaultLocationMatch(location));
        update();
        ctx.saveConfig();
        return true;
    }

    /**
     * Removes the first enabled entry that matches the location.
     */
    @Override
    public boolean deselectLocation(Location location) {
        LocationPatternConfiguration locations = getLocations();
        // Only one entry is removed; if another pattern also matches, the location stays selected.
        DefaultLocationMatch entry = CategoryMatcher.findMatch(location, locations.getLocationPatterns());
        if (entry == null) {
            return false;
        }
        locations.removeMatch(entry);
        // The changed list reaches the running filter before the configuration is saved.
        update();
        ctx.saveConfig();
        return true;
    }
}
