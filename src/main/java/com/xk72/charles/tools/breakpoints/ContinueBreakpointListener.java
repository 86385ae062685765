/*
 * Button action that marks the queue's current hit as skipped and decided while holding its lock,
 * then wakes the proxy thread blocked in BreakpointsFilter.awaitDecision; if there is no current
 * hit, it does nothing.
 */
package com.xk72.charles.tools.breakpoints;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ContinueBreakpointListener implements ActionListener {

    private BreakpointQueue pending;

    ContinueBreakpointListener(BreakpointQueue pending) {
        this.pending = pending;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        BreakpointHit hit = (BreakpointHit) pending.getCurrent();
        if (hit != null) {
            synchronized (hit) {
                hit.setSkipped(true);
                hit.setDecided(true);
                hit.notifyAll();
            }
        }
    }
}
