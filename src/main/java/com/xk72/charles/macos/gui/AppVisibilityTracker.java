/*
 * Keeps opUU's hidden flag in step with the platform's hidden and unhidden events, so isHidden
 * reports whether the application is currently hidden.
 */
package com.xk72.charles.macos.gui;

import java.awt.desktop.AppHiddenEvent;
import java.awt.desktop.AppHiddenListener;

final class AppVisibilityTracker implements AppHiddenListener {

    private opUU callbacks;

    AppVisibilityTracker(opUU callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void appUnhidden(AppHiddenEvent e) {
        callbacks.hidden = false;
    }

    @Override
    public final void appHidden(AppHiddenEvent e) {
        callbacks.hidden = true;
    }
}
