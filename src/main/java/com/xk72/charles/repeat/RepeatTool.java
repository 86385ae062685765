/*
 * Registers the plain repeat action from the main frame's switchboard as a tool and gives it a
 * keyboard shortcut.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class RepeatTool extends ActionOnlyCharlesTool {
    public RepeatTool() {
        super("Repeat");
    }

    @Override
    public Action getAction() {
        return CharlesFrame.getInstance().getActionSwitchboard().repeatAction;
    }

    @Override
    public KeyStroke getAccelerator() {
        // Shift plus the platform's menu shortcut modifier with R, for example Cmd+Shift+R on
        // macOS and Ctrl+Shift+R on Windows.
        return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);
    }
}
