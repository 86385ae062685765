/*
 * Returns the focus manager's active window, which is null when no window in this context is
 * active.
 */
package com.xk72.charles.gui.lib;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

public final class WindowUtils {

    public static Window getActiveWindow3() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }
}
