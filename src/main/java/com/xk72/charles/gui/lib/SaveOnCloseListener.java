/*
 * Vetoes closing an internal frame until its unsaved changes are dealt with by a Save, Don't Save
 * or Cancel prompt. A veto exception keeps the frame open on Cancel, a failed save or a refused
 * close.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JOptionPane;

final class SaveOnCloseListener implements VetoableChangeListener {
	private SavableJInternalFrame frame;

	private SaveOnCloseListener(SavableJInternalFrame frame) {
		this.frame = frame;
	}

	public final void vetoableChange(PropertyChangeEvent event)
			throws PropertyVetoException {
		// Only a change of the closed property to true is handled; other vetoable changes pass.
		if (event.getPropertyName().equals("closed")
				&& event.getNewValue().equals(Boolean.TRUE)) {
			if(frame.isDirty() && frame.isPromptToSave()) {
	
				Object[] options = new Object[]{"Save", "Don't Save", "Cancel"};
				int selectedOption = ExtendedJOptionPane.chooseOption(
					frame, "There are unsaved changed to \""+frame.getTitle()+"\". Do you wish to save changes?", "Unsaved Changes",
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null, options, options[0]);

				// Any result other than Save or Don't Save, such as dismissing the dialog, counts
				// as Cancel.
				if (selectedOption == 0) {
					if (!frame.save(false)) {
						// throw exception to keep the frame open
						throw new PropertyVetoException("Cancelled", event);
					}
				} else if (selectedOption == 1) {
					// std close
				} else {
					// throw exception to keep the frame open
					throw new PropertyVetoException("Cancelled", event);
				}			
			}
			// Runs after Save, after Don't Save, and when no prompt was needed, so the frame's own
			// close can still refuse.
			if(!frame.close()) {
				// throw exception to keep the frame open
				throw new PropertyVetoException("Cancelled", event);
			}
		}
	}

	SaveOnCloseListener(SavableJInternalFrame frame, byte unused) {
		this(frame);
	}
}
