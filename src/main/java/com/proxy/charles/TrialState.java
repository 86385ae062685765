package com.proxy.charles;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Scheduled when an unregistered copy starts; when the trial period is over it hands the expiry
 * (disable proxies, tell the user, exit) to the event thread.
 */
final class TrialState extends TimerTask {
    final CharlesContext context;

    TrialState(CharlesContext context) {
        this.context = context;
    }

    @Override
    public final void run() {
        // A TimerTask runs on the timer's thread, but Swing work must run on the event thread.
        SwingUtilities.invokeLater(new TrialExpiryTask(this));
    }
}
