package com.xk72.util;

import javax.swing.Timer;

/**
 * Runs an action on the event dispatch thread once triggers have stopped for the given delay;
 * each trigger restarts the wait.
 */
public class Debouncer {

    private final Timer timer;

    public Debouncer(Runnable action, long delayMillis) {
        // Swing Timer takes whole milliseconds as an int. It fires on the event dispatch thread.
        timer = new Timer((int) delayMillis, e -> action.run());
        timer.setRepeats(false);
    }

    public void trigger() {
        // Restarting drops any pending run, so the action fires only after a full delay with no
        // trigger.
        timer.restart();
    }
}
