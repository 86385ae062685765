/*
 * Swing action that disposes the dialog given at construction whenever it fires, whatever the
 * event.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

class DialogCloseAction extends AbstractAction {
	final JDialog dialog;

	DialogCloseAction(JDialog dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent event) {
		this.dialog.dispose();
	}
}
