/*
 * When a window it listens to has closed, calls refreshMessageTypes on the owner held by the given
 * RegistryButtonListener.
 */
package com.xk72.charles.gui.transaction.viewers;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ViewerWindowCloseAdapter extends WindowAdapter {

	private RegistryButtonListener holder;

	ViewerWindowCloseAdapter(RegistryButtonListener holder) {
		this.holder = holder;
	}

	@Override
	public final void windowClosed(WindowEvent e) {
		holder.owner.refreshMessageTypes();
	}
}
