package com.xk72.charles.tools;

import com.xk72.net.Location;

/**
 * A tool that keeps a list of selected locations, offered as a check item in the session popup
 * menu.
 */
public interface LocationSelectingTool {

    String getName();

    boolean isSelectedLocation(Location location);

    /**
     * Adds the location; returns whether the selection changed.
     */
    boolean selectLocation(Location location);

    /**
     * Removes the location; returns whether the selection changed.
     */
    boolean deselectLocation(Location location);

    /**
     * Switches the tool on, limited to the selected locations where the tool can be.
     */
    void activatePreferSelectedHosts();
}
