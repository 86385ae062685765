/*
 * Gathers bytes written to a standard stream into a line and adds the line to the log panel when a
 * newline arrives. Text after the last newline stays buffered until the next one arrives.
 */
package com.xk72.charles.gui.frames;

import java.awt.Rectangle;
import java.io.OutputStream;
import java.util.Date;

import javax.swing.SwingUtilities;

final class LogOutputStream extends OutputStream {
    private final StringBuffer lineBuffer = new StringBuffer();

    final LogFrame frame;

    LogOutputStream(LogFrame frame) {
        super();
        this.frame = frame;
    }

    public final void write(int i) {
        lineBuffer.append((char) i);

        // Byte 10 is a newline; the finished line gets the frame's timestamp and a tab in front
        // before it is appended.
        if (i == 10) {
            lineBuffer.insert(0, "\t");
            lineBuffer.insert(0, frame.sdf.format(new Date()));

            synchronized (frame.logPane) {
                // only follow the output when the view is already near the bottom
                boolean shouldScroll = false;
                final Rectangle r = frame.logPane.getVisibleRect();
                // Measured before appending: on a pane 1000 pixels high whose view shows 760 to
                // 960, 960 ≥ 950, so the view follows the new line.
                if (r.y + r.height >= frame.logPane.getHeight() - 50) {
                    shouldScroll = true;
                }
                frame.logPane.append(lineBuffer.toString());
                if (shouldScroll) {
                    // Queued on the event thread so it runs after the append.
                    SwingUtilities.invokeLater(new ScrollToBottomTask(this));
                }
            }

            lineBuffer.setLength(0);
        }
    }
}
