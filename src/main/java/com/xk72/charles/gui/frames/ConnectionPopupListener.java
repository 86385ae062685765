/*
 * Shows a right-click menu on the connections table that acts on the connection under the pointer.
 * The popup trigger is checked on both press and release because platforms differ on which one
 * carries it. The event is consumed once the menu is shown.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.proxy.Connection;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

final class ConnectionPopupListener extends SelectionMouseListener {
    private ActiveConnectionsFrame frame;

    ConnectionPopupListener(ActiveConnectionsFrame frame, int idx) {
        super(5);
    }

    public final void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
            e.consume();
        }
    }

    public final void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
            e.consume();
        }
    }

    private void showPopupMenu(MouseEvent e) {
        final JTable table = (JTable) e.getSource();
        final Point p = e.getPoint();
        // The row comes from the click point and the Connection from model column -1. Cancel calls
        // finishClose and Terminate calls beginClose, and each does nothing when no connection was
        // found.
        final int row = table.rowAtPoint(p);
        final Connection connection = (Connection) table.getValueAt(row, -1);

        JPopupMenu menu = new JPopupMenu();

        menu.add(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                if (connection != null) {
                    connection.finishClose();
                }
            }
        });
        menu.add(new AbstractAction("Terminate") {
            public void actionPerformed(ActionEvent e) {
                if (connection != null) {
                    connection.beginClose();
                }
            }
        });
        menu.show((Component) e.getSource(), e.getX(), e.getY());
    }
}
