/*
 * Shows a find hit in the frame's transaction panel, but only if that panel is still the current
 * one when this runs; otherwise it does nothing.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;

final class SelectHitRunnable implements Runnable {
    private SessionFrame frame;

    private ModelNodeHit hit;

    SelectHitRunnable(final SessionFrame win, final ModelNodeHit hit) {
      this.frame = win;
      this.hit = hit;
    }

    public final void run() {
      if (frame.getCurrentViewPanel() == frame.transactionViewPanel)
        frame.transactionViewPanel.showHit(hit);
    }
  }
