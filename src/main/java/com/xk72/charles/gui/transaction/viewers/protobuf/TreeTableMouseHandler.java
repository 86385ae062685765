/*
 * Handles mouse input on a protobuf tree table: the popup trigger opens the context menu, and a
 * double-click shows the clicked row's node text unless suppressed is set.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.popups.AbstractModelNodePopupMenu;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public final class TreeTableMouseHandler extends MouseAdapter {

    /**
     * The pop-up menu for this element
     */
    private final AbstractModelNodePopupMenu popupMenu;
    /**
     * While true, double-clicks are ignored; volatile makes a write from any thread visible to the
     * event handler.
     */
    volatile boolean suppressed = false;

    public TreeTableMouseHandler(final AbstractModelNodePopupMenu popupMenu) {
        this.popupMenu = popupMenu;
        this.popupMenu.addPopupMenuListener(new TreeTableMenuListener(this));
    }

    @Override
    public final void mousePressed(final MouseEvent e) {
        if (e.isPopupTrigger()) {
            // The popup trigger is checked on both press and release because platforms differ on
            // which of the two events carries it.
            popupMenu.show(e);
        }
    }

    @Override
    public final void mouseReleased(final MouseEvent e) {
        if (e.isPopupTrigger()) {
            popupMenu.show(e);
        }
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        final JTreeTable table = (JTreeTable) e.getSource();
        if (!suppressed && e.getClickCount() == 2) {
            final Point p = e.getPoint();
            final int row = table.rowAtPoint(p);
            final Object valueAt = table.getValueAt(row, 0);
            if (valueAt != null && valueAt instanceof ProtobufNode) {
                final String text = ((ProtobufNode) valueAt).getText();
                // A node whose text is null shows an empty string.
                SelectionMouseListener.showValue(text == null ? "" : text, p, table);
            }
        }
    }
}
