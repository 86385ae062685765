/*
 * Sets two buttons from a Boolean property change: on true the first button is enabled and the
 * second only if the table selection holds removable rows; on false both are disabled.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JTable;

final class SelectionButtonsUpdater implements PropertyChangeListener {
	private JButton firstButton;
	private JButton secondButton;
	private JTable table;

	SelectionButtonsUpdater(JButton button1, JButton button2, JTable table) {
		super();
		this.firstButton = button1;
		this.secondButton = button2;
		this.table = table;
	}

	public final void propertyChange(PropertyChangeEvent event) {
		// The property's new value must be a Boolean.
		boolean isSelected = ((Boolean) event.getNewValue()).booleanValue();

		if (isSelected) {
			this.firstButton.setEnabled(true);
			this.secondButton.setEnabled( SettingsTableEditor.hasRemovableSelection(this.table) );
		} else {
			this.firstButton.setEnabled(false);
			this.secondButton.setEnabled(false);
		}
	}
}
