/*
 * Table cell editor for a File-valued cell that shows a borderless button; clicking it opens a
 * file chooser set up with this editor's selection mode, title and approve text.
 * getTableCellEditorComponent seeds the current file from the cell, actionPerformed replaces it
 * only when the user approves, and editing stops either way so the table reads the result through
 * getCellEditorValue.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class FileChooserEditor extends AbstractCellEditor implements ActionListener, TableCellEditor {

	private File currentFile;
	private final JButton button;
	/**
	 * Defaults to letting the user pick either files or directories unless a constructor or setter
	 * changes it.
	 */
	private int fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;
	private String dialogTitle;
	private String approveButtonText;

	public FileChooserEditor() {
		button = new JButton();
		button.addActionListener(this);
	    button.setBorderPainted(false);
	}

	public void actionPerformed(ActionEvent e) {
		JFileChooser fc = FileChooserFactory.getFileChooser();
		fc.setFileSelectionMode(fileSelectionMode);
		// Preselects the file the cell held when editing began.
		fc.setSelectedFile(currentFile);
		// Title and approve text are applied only when given; otherwise the chooser keeps what
		// FileChooserFactory gave it.
		if (dialogTitle != null) {
		    fc.setDialogTitle(dialogTitle);
		}
		if (approveButtonText != null) {
		    fc.setApproveButtonText(approveButtonText);
		}
		// On cancel currentFile keeps the cell's original value, so the stop below writes back the
		// unchanged file.
		if (fc.showOpenDialog(button) == JFileChooser.APPROVE_OPTION) {
			currentFile = fc.getSelectedFile();
		}
		// Editing ends after both approve and cancel; the table then calls getCellEditorValue.
		fireEditingStopped();
	}

	public Object getCellEditorValue() {
		return currentFile;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The cast needs the cell value to be a File or null; any other type throws
		// ClassCastException.
		currentFile = (File) value;
		return button;
	}

    public int getFileSelectionMode() {
        return fileSelectionMode;
    }

    public void setFileSelectionMode(int fileSelectionMode) {
        this.fileSelectionMode = fileSelectionMode;
    }

    public FileChooserEditor(int fileSelectionMode) {
        // this() must run first to build the button and register the listener before the mode is
        // overwritten.
        this();
        this.fileSelectionMode = fileSelectionMode;
    }

    /**
     * Create file chooser editor.
     *
     * @param fileSelectionMode See {@link JFileChooser#setFileSelectionMode(int)}
     * @param dialogTitle The title of the file chooser dialog
     * @param approveButtonText The title of the file chooser's activate button
     */
    public FileChooserEditor(int fileSelectionMode, String dialogTitle, String approveButtonText) {
        this();
        this.fileSelectionMode = fileSelectionMode;
        this.dialogTitle = dialogTitle;
        this.approveButtonText = approveButtonText;
    }
}
