/*
 * Timer job that asks the frame's active connections model to trim itself, skipping the call while
 * the model is still null. It runs on the timer's thread, not the Swing event thread.
 */
package com.xk72.charles.gui.frames;

import java.util.TimerTask;

final class TrimTask extends TimerTask {

    private ActiveConnectionsFrame frame;

    TrimTask(ActiveConnectionsFrame frame) {
        this.frame = frame;
    }

    public final void run() {
        if (frame.activeTableModel != null) {
            frame.activeTableModel.trim();
        }
    }
}
