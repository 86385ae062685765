package com.xk72.charles.tools.breakpoints;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.NoCharlesFrameException;

final class OpenBreakpointTask implements Runnable {
  private BreakpointHit breakpoint;
  private BreakpointsTool tool;

  OpenBreakpointTask(BreakpointsTool tool, BreakpointHit breakpoint) {
    this.tool = tool;
    this.breakpoint = breakpoint;
  }

  /**
   * Runs on the event dispatch thread; a closed frame is replaced by a new one.
   */
  @Override
  public final void run() {
    // reuse the open breakpoints frame if there is one
      search:
      if (tool.frame != null) {
        synchronized (tool.frame) {
          if (tool.frame.isClosed()) {
            break search;
          }

          tool.frame.addBreakpoint(breakpoint);
          return;
        }
      }
    try {
      CharlesFrame charles = CharlesFrame.getInstance();
      // The frame is stored before adding the hit so later tasks reuse it.
      tool.frame = new BreakpointsFrame();
      charles.addFrame(tool.frame);
      tool.frame.addBreakpoint(breakpoint);
      charles.bringToFront();
    } catch (NoCharlesFrameException e) {
      // likely headless mode: nobody can decide the hit, so it continues unchanged rather than
      // holding the proxy thread waiting for ever
      CharlesContext.getInstance().error("Breakpoint cannot fire in headless mode: " + breakpoint);
      breakpoint.setSkipped(true);
      breakpoint.setDecided(true);
    }
  }
}
