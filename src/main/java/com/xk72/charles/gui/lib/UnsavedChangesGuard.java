/*
 * Vetoes closing a SavableJPanel until its unsaved work is dealt with. When "closed" changes to
 * TRUE, a dirty panel that wants prompting gets a Save / Don't Save / Cancel choice. Save goes
 * ahead only if save(false) succeeds, and Don't Save goes ahead. Cancel, or dismissing the dialog
 * (-1), throws PropertyVetoException and blocks the close. The panel's own close() runs last and
 * can still veto.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.Icon;
import javax.swing.JOptionPane;

final class UnsavedChangesGuard implements VetoableChangeListener {
	final SavableJPanel panel;

	private UnsavedChangesGuard(SavableJPanel panel) {
		this.panel = panel;
	}

	public final void vetoableChange(PropertyChangeEvent pce) throws PropertyVetoException {
		if (pce.getPropertyName().equals("closed") && pce.getNewValue().equals(Boolean.TRUE)) {
			if (this.panel.isDirty() && this.panel.isPromptToSave()) {
				Object[] promptValues = new Object[]{"Save", "Don't Save", "Cancel"};
				// The "don't show again" check box is offered only when the panel asks for it,
				// with a PromptSaveListener for this guard as its callback.
				int opt = ExtendedJOptionPane.chooseOption(this.panel, "There are unsaved changed to \"" + this.panel.getName() + "\".\nDo you wish to save changes?", "Unsaved Changes", JOptionPane.YES_NO_CANCEL_OPTION, 2, (Icon) null, promptValues, promptValues[0], this.panel.showDontShowPrompt() ? new PromptSaveListener(this) : null);
				if (opt == JOptionPane.YES_OPTION) {
					if (!this.panel.save(false)) {
						throw new PropertyVetoException("Cancelled", pce);
					}
				} else if (opt != JOptionPane.NO_OPTION) {
					throw new PropertyVetoException("Cancelled", pce);
				}
			}

			if (!this.panel.close()) {
				throw new PropertyVetoException("Cancelled", pce);
			}
		}

	}

	UnsavedChangesGuard(SavableJPanel panel, byte unused) {
		this(panel);
	}
}
