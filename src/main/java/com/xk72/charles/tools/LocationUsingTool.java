package com.xk72.charles.tools;

import com.xk72.net.Location;

/**
 * A tool with rules per location, offered in the session popup menu as an item that opens the
 * rule for the chosen location.
 */
public interface LocationUsingTool {

    String getName();

    /**
     * Opens the editor for the rule matching the location, or for a new rule.
     */
    void useLocation(Location location);

    boolean isUsingLocation(Location location);
}
