/*
 * Panel that registers an EnabledPropagator for itself on its own "enabled" property.
 */
package com.xk72.charles.gui.lib;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class EnableAwareJPanel extends JPanel {
	public EnableAwareJPanel() {
		this.addEnabledPropagator();
	}

	public EnableAwareJPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		this.addEnabledPropagator();
	}

	public EnableAwareJPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		this.addEnabledPropagator();
	}

	public EnableAwareJPanel(LayoutManager layout) {
		super(layout);
		this.addEnabledPropagator();
	}

	/**
	 * Each of the four constructors calls this after its super call, so no construction path is
	 * left without the listener.
	 */
	private void addEnabledPropagator() {
		this.addPropertyChangeListener("enabled", new EnabledPropagator(this));
	}
}
