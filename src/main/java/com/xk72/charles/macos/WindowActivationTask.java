package com.xk72.charles.macos;

import java.awt.Window;

/**
 * Wraps a full-screen toggle as a Runnable so it can be scheduled rather than run inline.
 */
final class WindowActivationTask implements Runnable {

    private Window window;
    private MacOSIntegrationBase target;

    WindowActivationTask(MacOSIntegrationBase target, Window window) {
        this.target = target;
        this.window = window;
    }

    @Override
    public final void run() {
        MacOSIntegrationBase.toggleFullScreen(window);
    }
}
