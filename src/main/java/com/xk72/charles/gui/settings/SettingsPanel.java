/*
 * Base class for one page of settings in SettingsDialog. It holds a fixed title used as the window
 * or tab name, optional help text that controls the dialog's Help button, and the shared
 * CharlesContext. Subclasses implement save and may override init and preSave. The prefTo helpers
 * turn field text into numbers, or into a SettingsException that the dialog displays.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.FormUtils;

import java.awt.Frame;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public abstract class SettingsPanel extends JPanel {
	
	protected CharlesContext ctx;
	
	private final String title;
	private String help;
	
	public SettingsPanel(final String title) {
		super();
		
		this.title = title;
		this.ctx = CharlesContext.getInstance();
		
		setLayout(FormUtils.createPanelLayout(null, false));
	}
	
	/**
	 * Called by SettingsDialog on every hidden-to-visible transition, before packing; empty by
	 * default.
	 */
	protected void init() {
	}
	
	/**
	 * Shows this panel alone in an ownerless dialog with an empty title, then attaches an
	 * ExitOnCloseListener.
	 */
	protected final void test() {
		final SettingsDialog dialog = new SettingsDialog((Frame)null, "", this);
		dialog.setVisible(true);
		dialog.addWindowListener(new ExitOnCloseListener(this));
	}
	
	/**
	 * Returning false or throwing SettingsException stops the dialog's save before any panel
	 * saves.
	 */
	public boolean preSave() throws SettingsException {
		return true;
	}
	
	public abstract boolean save();

	protected int prefToInt(final String displayName, final String value) throws SettingsException {
		return prefToInt(displayName, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	
	/**
	 * Empty text becomes -1 and is reported as missing, while 'abc' throws NumberFormatException
	 * and gets the 'valid whole number' message. With min 1, '0' is rejected as too small.
	 */
	protected int prefToInt(final String displayName, final String value, int min, int max) throws SettingsException {
		try {
			final int i = prefToIntSafe(value);
			if (i == -1) {
				throw new SettingsException(displayName, "Please enter a number.");
			} else if (i < min) {
				throw new SettingsException(displayName, "Please enter a number larger than or equal to " + min);
			} else if (i > max) {
				throw new SettingsException(displayName, "Please enter a number smaller than or equal to " + max);
			}
			return i;
		} catch (NumberFormatException e) {
			throw new SettingsException(displayName, "Please enter a valid whole number.");
		}
	}

	protected double prefToDouble(final String displayName, final String value) throws SettingsException {
		return prefToDouble(displayName, value, false);
	}
	
	protected double prefToDouble(final String displayName, final String value, boolean positive) throws SettingsException {
		try {
			final double d = prefToDoubleSafe(value);
			if (d == -1) {
				throw new SettingsException(displayName, "Please enter a number.");
			}
			return d;
		} catch (NumberFormatException e) {
			throw new SettingsException(displayName, "Please enter a valid number.");
		}
	}

	/**
	 * Text is not trimmed, so ' 5' throws NumberFormatException here, unlike Double.parseDouble,
	 * which ignores surrounding spaces.
	 */
	protected int prefToIntSafe(final String value) {
		return value.length() > 0 ? Integer.parseInt(value) : -1;
	}
	
	protected double prefToDoubleSafe(final String value) {
		return value.length() > 0 ? Double.parseDouble(value) : -1;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getHelp() {
		return help;
	}
	
	public void setHelp(final String help) {
		this.help = help;
	}
	
}
