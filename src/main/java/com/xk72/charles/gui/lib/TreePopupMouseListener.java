/*
 * Shows an Expand/Collapse popup for selected tree paths on the popup trigger. Both press and
 * release are checked because platforms differ on which event is the trigger. The clicked path is
 * selected first unless it is already selected, so a multi-selection survives a right-click on one
 * of its members.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.lib.actions.CollapsePathAction;
import com.xk72.charles.gui.lib.actions.ExpandPathAction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

final class TreePopupMouseListener extends MouseAdapter {
	private JTree tree;
	private JTable table;


	TreePopupMouseListener(JTree tree, JTable table) {
		super();
		this.tree = tree;
		this.table = table;
	}

	public final void mousePressed(MouseEvent event) {
		if (event.isPopupTrigger()) {
			this.showPopup(event);
		}
	}

	public final void mouseReleased(MouseEvent event) {
		if (event.isPopupTrigger()) {
			this.showPopup(event);
		}
	}

	private void selectPathAt(MouseEvent event) {
		TreePath treePath = this.tree.getPathForLocation(event.getX(), event.getY());
		if (!this.tree.isPathSelected(treePath)) {
			this.tree.setSelectionPath(treePath);
		}
	}

	private void showPopup(MouseEvent mouseEvent) {
		this.selectPathAt(mouseEvent);

		TreePath selectedTreePaths[];
		// The menu appears only when something is selected and the expand action applies to it,
		// and it is placed at the event's coordinates relative to the table.
		TreePath selectedPaths[] = selectedTreePaths = this.tree.getSelectionPaths();
		if (selectedPaths != null && ExpandPathAction.isApplicable(this.tree, selectedTreePaths)) {
			JPopupMenu popup = new JPopupMenu();

			popup.add(new ExpandPathAction(this.tree, selectedTreePaths));
			popup.add(new CollapsePathAction(this.tree, selectedTreePaths));

			popup.show(this.table, mouseEvent.getX(), mouseEvent.getY());
		}
	}
}
