package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Shows a panel in a popup over another component.
 */
public final class PopupHelper {

    private PopupHelper() {
    }

    /**
     * The point is in the invoker's coordinates; the popup closes when the user clicks elsewhere.
     */
    public static void showPopup(JComponent content, Component invoker, Point point) {
        JPopupMenu popup = new JPopupMenu();
        // The content is the popup's only item; each call builds a new popup.
        popup.add(content);
        popup.show(invoker, point.x, point.y);
    }
}
