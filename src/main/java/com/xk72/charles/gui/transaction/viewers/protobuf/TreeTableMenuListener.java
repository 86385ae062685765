package com.xk72.charles.gui.transaction.viewers.protobuf;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Keeps the handler from opening the value dialog on double-clicks while its pop-up menu is
 * showing.
 */
final class TreeTableMenuListener implements PopupMenuListener {

    private final TreeTableMouseHandler handler;

    TreeTableMenuListener(final TreeTableMouseHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
        handler.suppressed = true;
    }

    @Override
    public final void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
        // This clears the flag when the menu closes after an item is chosen.
        handler.suppressed = false;
    }

    @Override
    public final void popupMenuCanceled(final PopupMenuEvent e) {
        // Cancelling clears the flag too, so a dismissed menu never leaves double-clicks ignored.
        handler.suppressed = false;
    }
}
