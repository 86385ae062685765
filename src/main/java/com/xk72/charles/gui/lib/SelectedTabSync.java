/*
 * Keeps the desktop pane's selected window in step with its tab strip by forwarding each tab
 * selection change.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SelectedTabSync implements ChangeListener {
	private TabbedDesktopPane pane;

	SelectedTabSync(TabbedDesktopPane pane) {
		super();
		this.pane = pane;
	}

	public final void stateChanged(ChangeEvent event) {
		pane.selectIndex(pane.tabbedPane.getSelectedIndex());
	}
}
