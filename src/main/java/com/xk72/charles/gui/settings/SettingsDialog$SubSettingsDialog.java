package com.xk72.charles.gui.settings;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * A modal dialog for one panel opened from within another settings dialog, such as a row editor
 * or a password prompt. Its values go back to the caller, which saves the configuration itself.
 */
@SuppressWarnings("serial")
public class SettingsDialog$SubSettingsDialog extends SettingsDialog {
	
	/**
	 * The parent may be any component; the dialog is owned by the frame that holds it.
	 */
	public SettingsDialog$SubSettingsDialog(final Component parent, final String title, final SettingsPanel panel) {
		this(JOptionPane.getFrameForComponent(parent), title, panel);
	}
	
	public SettingsDialog$SubSettingsDialog(final Frame parent, final String title, final SettingsPanel panel) {
		super(parent, title, panel);
		setModal(true);
		setSaveConfig(false);
	}
	
	public SettingsDialog$SubSettingsDialog(final Dialog parent, final String title, final SettingsPanel panel) {
		super(parent, title, panel);
		setModal(true);
		setSaveConfig(false);
	}
	
}
