/*
 * Label tied to another component's enabled state: the constructor registers an
 * EnabledLabelUpdater for this label on that component's "enabled" property and copies its current
 * state at once.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnableAwareJLabel extends JLabel {
	public EnableAwareJLabel(String text, JComponent component) {
		this(text, (String) null, component);
	}

	public EnableAwareJLabel(String text, String toolTipText, JComponent component) {
		super(text);
		this.setToolTipText(toolTipText);
		component.addPropertyChangeListener("enabled", new EnabledLabelUpdater(this));
		this.setEnabled(component.isEnabled());
	}
}
