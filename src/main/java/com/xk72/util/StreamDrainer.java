package com.xk72.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream to its end in the background and discards it, so a child process never blocks
 * on a full output pipe.
 */
public final class StreamDrainer implements Runnable {

    private final InputStream in;

    private StreamDrainer(InputStream in) {
        this.in = in;
    }

    public static void drain(InputStream in) {
        // Returns at once; the task owns the stream from here on.
        BackgroundExecutor.execute(new StreamDrainer(in));
    }

    @Override
    public void run() {
        byte[] buf = new byte[4096];
        // The stream is closed once the end is reached or a read fails.
        try (InputStream input = in) {
            while (input.read(buf) != -1) {
                // discard
            }
        } catch (IOException ignored) {
            // the process has gone; nothing left to drain
        }
    }
}
