/*
 * Opens a context menu over a node panel's table that matches the panel's current selection. Both
 * press and release are checked because platforms differ in which of the two reports the popup
 * trigger. Events already consumed by an earlier listener are ignored.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.session.popups.HostPopupMenu;
import com.xk72.charles.gui.session.popups.MultipleNodePopupMenu;
import com.xk72.charles.gui.session.popups.PathPopupMenu;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TransactionPopupListener extends MouseAdapter {

    private AbstractNodePanel panel;

    TransactionPopupListener(final AbstractNodePanel panel) {
        this.panel = panel;
    }

    @Override
    public final void mousePressed(final MouseEvent event) {
        if (event.isConsumed()) {
            return;
        }

        if (event.isPopupTrigger()) {
            showPopup(event);
        } // end if
    }

    @Override
    public final void mouseReleased(final MouseEvent event) {
        if (event.isConsumed()) {
            return;
        }

        if (event.isPopupTrigger()) {
            showPopup(event);
        }
    }

    private void showPopup(final MouseEvent event) {
        // A single node picks its menu by type, and no menu appears for any other type. Every
        // other length, including zero, gets the multi-node menu.
        if (panel.selectedNodes != null) {
            if (1 == panel.selectedNodes.length) {
                ModelNode node = panel.selectedNodes[0];
                if (node instanceof Transaction) {
                    final TransactionViewerPopupMenu menu = new TransactionViewerPopupMenu((Transaction) node);
                    menu.show(event);
                } else if (node instanceof Path) {
                    final PathPopupMenu menu = new PathPopupMenu((Path) node, null, null, null);
                    menu.show(event);
                } else if (node instanceof Host) {
                    final HostPopupMenu menu = new HostPopupMenu((Host) node, null, null, null);
                    menu.show(event);
                }
            } else {
                final MultipleNodePopupMenu menu = new MultipleNodePopupMenu(panel.selectedNodes, null, null, null);
                menu.show(event);
            }
        }

        // The event is consumed even when no menu appeared, so later listeners that check
        // isConsumed ignore the trigger.
        event.consume();
    }
}
