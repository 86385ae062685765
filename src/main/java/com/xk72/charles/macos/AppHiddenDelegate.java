/*
 * Forwards the platform's app hidden and unhidden events to an AppVisibilityCallbacks, calling
 * appHidden or appUnhidden on it without passing any event details along.
 */
package com.xk72.charles.macos;

import java.awt.desktop.AppHiddenEvent;
import java.awt.desktop.AppHiddenListener;

final class AppHiddenDelegate implements AppHiddenListener {

    private MacOSIntegrationBase owner;
    private AppVisibilityCallbacks callbacks;

    AppHiddenDelegate(MacOSIntegrationBase owner, AppVisibilityCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void appHidden(AppHiddenEvent e) {
        callbacks.appHidden();
    }

    @Override
    public final void appUnhidden(AppHiddenEvent e) {
        callbacks.appUnhidden();
    }
}
