package com.xk72.charles.gui.lib;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Scrolls one pane to the same position when the other is scrolled, vertically and horizontally.
 */
final class ScrollSyncListener implements AdjustmentListener {
    private final JScrollPane pane1;
    private final JScrollPane pane2;
    /**
     * True only while this listener is moving the other pane's bar.
     */
    private boolean adjusting;

    ScrollSyncListener(JScrollPane pane1, JScrollPane pane2) {
        this.pane1 = pane1;
        this.pane2 = pane2;
    }

    public final void adjustmentValueChanged(AdjustmentEvent e) {
        // the other pane's own event is ignored, so the two do not keep setting each other
        if (adjusting) {
            return;
        }
        Object source = e.getSource();
        JScrollBar target;
        if (source == pane1.getVerticalScrollBar()) {
            target = pane2.getVerticalScrollBar();
        } else if (source == pane2.getVerticalScrollBar()) {
            target = pane1.getVerticalScrollBar();
        } else if (source == pane1.getHorizontalScrollBar()) {
            target = pane2.getHorizontalScrollBar();
        } else if (source == pane2.getHorizontalScrollBar()) {
            target = pane1.getHorizontalScrollBar();
        } else {
            // Events from any other scroll bar are ignored. Only the four bars of the two panes
            // are linked.
            return;
        }
        adjusting = true;
        try {
            // The value is copied as it is, not scaled. JScrollBar.setValue clamps it to the
            // target bar's range.
            target.setValue(e.getValue());
        } finally {
            // Reset in finally so that an exception cannot leave syncing switched off.
            adjusting = false;
        }
    }
}
