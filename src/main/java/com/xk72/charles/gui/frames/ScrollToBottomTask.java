/*
 * Scrolls the log pane to its end by asking it to show a zero-size rectangle at the largest
 * possible y coordinate.
 */
package com.xk72.charles.gui.frames;

import java.awt.Rectangle;

final class ScrollToBottomTask implements Runnable {

    private LogOutputStream panel;

    ScrollToBottomTask(LogOutputStream panel) {
        this.panel = panel;
    }

    public final void run() {
        panel.frame.logPane.scrollRectToVisible(new Rectangle(0, Integer.MAX_VALUE, 0, 0));
    }
}
