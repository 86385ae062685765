/*
 * Callbacks for when the application is hidden or shown again.
 */
package com.xk72.charles.macos;

public interface AppVisibilityCallbacks {

    void appUnhidden();

    void appHidden();
}
