/*
 * Mirrors a popup menu's visibility into its owner: true just before the menu shows, false when it
 * is about to hide or is cancelled.
 */
package com.xk72.charles.gui.find;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class PopupVisibilityListener implements PopupMenuListener {

    private TreeMouseListener owner;

    PopupVisibilityListener(TreeMouseListener owner) {
        this.owner = owner;
    }

    /**
     * A cancel also clears the owner's flag, so a dismissed menu is treated as hidden.
     */
    public final void popupMenuCanceled(PopupMenuEvent e) {
        this.owner.setPopupVisible(false);
    }

    public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        this.owner.setPopupVisible(false);
    }

    public final void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        this.owner.setPopupVisible(true);
    }
}
