/*
 * Menu entry that exposes the main frame's compose-new action under the label "Compose New…",
 * bound to the platform menu modifier plus Shift and M. This is the Shift variant of the plain M
 * shortcut used by ComposeTool.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ComposeNewTool extends ActionOnlyCharlesTool {

  public ComposeNewTool() {
    super("Compose New…");
  }

  @Override
  public Action getAction() {
    // The action is fetched from the frame's switchboard on each call rather than cached here.
    return CharlesFrame.getInstance().getActionSwitchboard().composeNewAction;
  }

  @Override
  public KeyStroke getAccelerator() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);
  }

}
