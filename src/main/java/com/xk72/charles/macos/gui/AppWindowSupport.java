/*
 * Window-level platform hooks: installing handlers on a frame, foreground requests and hidden
 * state.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;

public interface AppWindowSupport {

    void installHandlers(CharlesFrame frame);

    void requestForeground(boolean allWindows);

    boolean isHidden();
}
