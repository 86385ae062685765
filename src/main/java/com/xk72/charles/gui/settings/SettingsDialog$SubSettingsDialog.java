package com.xk72.charles.gui.settings;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A modal dialog for one panel opened from within another settings dialog, such as a row editor
 * or a password prompt. Its values go back to the caller, which saves the configuration itself.
 */
@SuppressWarnings("serial")
public class SettingsDialog$SubSettingsDialog extends SettingsDialog {
	
	/**
	 * The parent may be any component; the dialog is owned by the window that holds it, so a
	 * non-modal one opened from a modal dialog still takes input. A parent in no window, or none,
	 * leaves the frame JOptionPane falls back to as the owner.
	 */
	public SettingsDialog$SubSettingsDialog(final Component parent, final String title, final SettingsPanel panel) {
		// ownerOf is static because it runs as an argument of super, before the object exists.
		super(ownerOf(parent), title, new SettingsPanel[] { panel });
		setModal(true);
		setSaveConfig(false);
	}
	
	private static Window ownerOf(final Component parent) {
		// The cast is reached only for null or a Window, so it cannot fail.
		final Window window = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		return window != null ? window : JOptionPane.getFrameForComponent(parent);
	}
	
	/**
	 * The Frame and Dialog forms use the given window as owner directly; all forms set modal and
	 * turn off saving the configuration.
	 */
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
