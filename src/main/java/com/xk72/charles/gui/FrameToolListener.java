/*
 * Forwards tool activation and deactivation events to the main frame's onToolActivated and
 * onToolDeactivated handlers, passing the tool through unchanged.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

final class FrameToolListener implements ToolListener {
  private CharlesFrame frame;

  FrameToolListener(CharlesFrame frame) {
    this.frame = frame;
  }

  public final void toolActivated(CharlesTool tool) {
    frame.onToolActivated(tool);
  }

  public final void toolDeactivated(CharlesTool tool) {
    frame.onToolDeactivated(tool);
  }
}
