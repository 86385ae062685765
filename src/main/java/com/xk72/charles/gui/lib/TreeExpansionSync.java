/*
 * Mirrors expand and collapse events from a source tree onto a target tree. Each event's path is
 * translated into the target through TreeSetup, matching by path when matchByPath is set and by
 * row otherwise. When the translation returns null the event is dropped and the target is left
 * unchanged.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

final class TreeExpansionSync implements TreeExpansionListener {
	private JTree sourceTree;
	private JTree targetTree;
	private boolean matchByPath;

	TreeExpansionSync(boolean matchByPath, JTree sourceTree, JTree targetTree) {
		this.matchByPath = matchByPath;
		this.sourceTree = sourceTree;
		this.targetTree = targetTree;
	}

	public final void treeExpanded(TreeExpansionEvent event) {
		TreePath path = this.matchByPath ? TreeSetup.translatePath(event.getPath(), this.sourceTree, this.targetTree) : TreeSetup.translatePathByRow(event.getPath(), this.sourceTree, this.targetTree);
		if (path != null) {
			this.targetTree.expandPath(path);
		}
	}

	public final void treeCollapsed(TreeExpansionEvent event) {
		TreePath path = this.matchByPath ? TreeSetup.translatePath(event.getPath(), this.sourceTree, this.targetTree) : TreeSetup.translatePathByRow(event.getPath(), this.sourceTree, this.targetTree);
		if (path != null) {
			this.targetTree.collapsePath(path);
		}
	}
}
