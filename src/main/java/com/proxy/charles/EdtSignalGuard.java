/*
 * Answers the signal guard's check on the Swing event thread, blocking the calling thread until
 * EdtBooleanRunnable finishes.
 */
package com.proxy.charles;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

final class EdtSignalGuard implements SignalGuard {
    final CharlesContext context;

    EdtSignalGuard(CharlesContext context) {
        this.context = context;
    }

    @Override
    public final boolean check() {
        // The array is shared with EdtBooleanRunnable; it stays false if the wait is interrupted
        // or the runnable throws.
        boolean[] result = new boolean[]{false};
        try {
            SwingUtilities.invokeAndWait(new EdtBooleanRunnable(this, result));
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result[0];
    }
}
