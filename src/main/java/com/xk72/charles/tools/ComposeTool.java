/*
 * Menu entry that exposes the main frame's compose action, bound to the platform menu modifier
 * plus M; ComposeNewTool uses the same key with Shift.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ComposeTool extends ActionOnlyCharlesTool {

  public ComposeTool() {
    super("Compose");
  }

  @Override
  public Action getAction() {
    // The action is fetched from the frame's switchboard on each call rather than cached here.
    return CharlesFrame.getInstance().getActionSwitchboard().composeAction;
  }

  @Override
  public KeyStroke getAccelerator() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
  }

}
