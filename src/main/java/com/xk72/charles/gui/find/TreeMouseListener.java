package com.xk72.charles.gui.find;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Mouse handling for the results tree: a double-click shows a hit in the session, the popup
 * offers Show and Remove.
 */
final class TreeMouseListener extends MouseAdapter {

    final AdvancedFindDialog dialog;

    /** Clicks that close the popup must not act on the tree. */
    private boolean popupVisible;

    TreeMouseListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * While true, mouseClicked ignores clicks on the tree.
     */
    void setPopupVisible(boolean popupVisible) {
        this.popupVisible = popupVisible;
    }

    /**
     * The popup trigger is checked on both press and release because platforms differ in which
     * event carries it.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only a left-button double-click shows a hit.
        if (!popupVisible && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
            // Uses the row under the pointer, not the selection.
            TreePath path = dialog.tree.getPathForLocation(e.getX(), e.getY());
            if (path != null && path.getLastPathComponent() instanceof ModelNodeHit) {
                AdvancedFindDialog.revealHit(dialog, (ModelNodeHit) path.getLastPathComponent());
            }
        }
    }

    private void showPopup(MouseEvent e) {
        TreePath path = dialog.tree.getPathForLocation(e.getX(), e.getY());
        // A click on empty tree space shows no popup.
        if (path == null) {
            return;
        }
        // The clicked row joins the selection, so Remove acts on what was clicked.
        if (!dialog.tree.isPathSelected(path)) {
            // An unselected row replaces the selection; a click on a selected row keeps a
            // multi-row selection for Remove.
            dialog.tree.setSelectionPath(path);
        }

        JPopupMenu popup = new JPopupMenu();
        if (path.getLastPathComponent() instanceof ModelNodeHit) {
            popup.add(new ShowHitAction(this, "Show", path));
        }
        // Remove is always offered, also for rows that are not hits.
        popup.add(new RemoveHitsAction(this, "Remove"));
        popup.addPopupMenuListener(new PopupVisibilityListener(this));
        popup.show(dialog.tree, e.getX(), e.getY());
    }
}
