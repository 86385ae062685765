/*
 * Keeps the breakpoints frame in step with its tree selection: exactly one selected hit is shown
 * for editing, any other non-null selection clears the frame, and a null selection clears it and
 * then selects the first queued hit if there is one.
 */
package com.xk72.charles.tools.breakpoints;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class BreakpointsSelectionListener implements ChangeListener {
  private BreakpointsFrame frame;

  BreakpointsSelectionListener(BreakpointsFrame frame) {
    this.frame = frame;
  }

  @Override
  public final void stateChanged(ChangeEvent event) {
    BreakpointHit[] transactions;
    if ((transactions = (BreakpointHit[]) frame.sequenceNav.getSelectedNodes()) != null) {
      if (transactions.length == 1) {
        BreakpointHit breakpoint = transactions[0];
				frame.setBreakpoint(breakpoint);
        return;
      }
      frame.clear();
      return;
    }
    frame.clear();
    if (!frame.builder.isEmpty()) {
      frame.sequenceNav.select(frame.builder.getFirstItem());
    }
  }
}
