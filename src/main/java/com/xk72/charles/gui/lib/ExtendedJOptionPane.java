/*
 * Option pane that can add a "Don't show this again" check box and turns the user's answer into an
 * index. Every static helper funnels into the nine-argument chooseOption. That method builds the
 * pane, creates the dialog through the overridden createDialog, shows it modally, disposes it and
 * converts the pane's value. The check box is added only when an Enableable callback is supplied,
 * and the dialog then also gets an OptionPaneCloseListener for this pane.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.ErrorMessages;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ExtendedJOptionPane extends JOptionPane {
	final Enableable callback;
	final JCheckBox dontShowAgain = new JCheckBox("Don't show this again");

	public ExtendedJOptionPane(Object message, int messageType, int optionType, Icon icon, Object[] options, Object initialValue, Enableable callback) {
		super(message, messageType, optionType, icon, options, initialValue);
		this.callback = callback;
	}

	public JDialog createDialog(String title) {
		JDialog dialog = super.createDialog(title);
		this.addDontShowCheckBox(dialog);
		return dialog;
	}

	public JDialog createDialog(Component parent, String title) {
		JDialog dialog = super.createDialog(parent, title);
		this.addDontShowCheckBox(dialog);
		return dialog;
	}

	private void addDontShowCheckBox(JDialog dialog) {
		if (this.callback != null) {
			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout(0, 0, 0));
			panel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
			panel.add(this.dontShowAgain);
			// Inserting at the index of the current last child places the check box panel just
			// before that child.
			int index = this.getComponentCount() - 1;
			Object constraints = null;
			if (this.getLayout() instanceof GridBagLayout) {
				GridBagConstraints gridConstraints;
				(gridConstraints = new GridBagConstraints()).gridx = 1;
				// gridy -1 is GridBagConstraints.RELATIVE, which places the panel in the next row,
				// and fill 2 is HORIZONTAL. Under any other layout the constraints stay null.
				gridConstraints.gridy = -1;
				gridConstraints.fill = 2;
				constraints = gridConstraints;
			}

			this.add(panel, (GridBagConstraints) constraints, index);
			// Packing again lets the dialog grow to fit the added row.
			dialog.pack();
			dialog.addWindowListener(new OptionPaneCloseListener(this));
		}

	}

	public static int chooseOption(Component parent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue, Enableable callback) {
		ExtendedJOptionPane eop = new ExtendedJOptionPane(message, messageType, optionType, icon, options, initialValue, callback);
		eop.setInitialValue(initialValue);
		eop.setComponentOrientation((parent == null ? getRootFrame() : parent).getComponentOrientation());
		JDialog dialog = eop.createDialog(parent, title);
		eop.selectInitialValue();
		dialog.setVisible(true);
		dialog.dispose();
		Object selected;
		// Closing the dialog without choosing leaves the value null, which gives -1.
		if ((selected = eop.getValue()) == null) {
			return -1;
		} else if (options == null) {
			// Without custom options the value is the Integer option code, such as 0 for
			// YES_OPTION.
			return selected instanceof Integer ? (Integer) selected : -1;
		} else {
			int count = options.length;

			// With custom options the result is the chosen option's position, so picking "Cancel"
			// from {"Replace", "Cancel"} returns 1. A value matching no option gives -1.
			for (int index = 0; index < count; ++index) {
				if (options[index].equals(selected)) {
					return index;
				}
			}

			return -1;
		}
	}

	public static int chooseOption(Component parent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue) {
		return chooseOption(parent, message, title, optionType, messageType, icon, options, initialValue, (Enableable) null);
	}

	public static void showAlert(Component parent, Object message, String title, int messageType) {
		showAlert(parent, message, title, messageType, (Enableable) null);
	}

	public static void showAlert(Component parent, Object message, String title, int messageType, Enableable callback) {
		showAlertWithIcon(parent, message, title, messageType, (Icon) null, callback);
	}

	/**
	 * Shows the exception's message, as ErrorMessages describes it, in an alert.
	 */
	public static void showException(Component parent, Throwable e, String title, int messageType) {
		showAlert(parent, ErrorMessages.describe(e), title, messageType);
	}

	private static void showAlertWithIcon(Component parent, Object message, String title, int messageType, Icon icon, Enableable callback) {
		// DEFAULT_OPTION gives the alert a single confirming button, and the returned index is
		// discarded.
		chooseOption(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType, (Icon) null, (Object[]) null, (Object) null, callback);
	}

	public static int askYesNo(Component parent, Object message, String title, int type) {
		return chooseOption(parent, message, title, JOptionPane.YES_NO_OPTION, type);
	}

	public static int chooseOption(Component parent, Object message, String title, int optionType, int messageType) {
		return chooseOption(parent, message, title, optionType, messageType, (Icon) null);
	}

	private static int chooseOption(Component parent, Object message, String title, int optionType, int messageType, Icon icon) {
		return chooseOption(parent, message, title, optionType, messageType, (Icon) null, (Object[]) null, (Object) null);
	}

	/**
	 * Option panes wrap long string messages at this many characters per line, here 80.
	 */
	public int getMaxCharactersPerLineCount() {
		return 80;
	}
}
