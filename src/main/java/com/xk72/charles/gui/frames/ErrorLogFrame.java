/*
 * A log panel titled Error Log that takes all its behavior from LogFrame.
 */
package com.xk72.charles.gui.frames;

public class ErrorLogFrame extends LogFrame implements Marker {
    public ErrorLogFrame() {
        super("Error Log");
    }
}
