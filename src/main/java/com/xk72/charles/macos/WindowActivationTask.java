package com.xk72.charles.macos;

import java.awt.Window;

/**
 * Wraps an activateWindow call as a Runnable so it can be scheduled rather than run inline.
 */
final class WindowActivationTask implements Runnable {

    private Window window;
    private BIab target;

    WindowActivationTask(BIab target, Window window) {
        this.target = target;
        this.window = window;
    }

    @Override
    public final void run() {
        target.activateWindow(window);
    }
}
