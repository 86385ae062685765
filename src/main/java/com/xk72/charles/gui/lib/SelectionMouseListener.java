/*
 * Double-clicking a table cell in the chosen value column opens a resizable, read-only,
 * line-wrapping text dialog with the full value, optionally titled from a label column. Both
 * columns are model indices and are converted for the view, so reordered columns still work.
 * Static helpers show a value directly or move these listeners to the end of a component's
 * listener list.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

public class SelectionMouseListener extends MouseAdapter {

	/**
	 * Dialog text width in characters, and the limits on its height in rows.
	 */
	private final static int COLUMNS = 40, MIN_ROWS = 5, MAX_ROWS=20;

	private final int valueColumn;
	private final int labelColumn;

	public SelectionMouseListener(int valueColumn) {
		this(valueColumn, -1);
	}

	/**
	 * A labelColumns value of -1 means there is no label column, so the label is null.
	 */
	public SelectionMouseListener(int valueColumn, int labelColumns) {
		this.valueColumn = valueColumn;
		this.labelColumn = labelColumns;
	}

 	private static void removeListeners(Component component) {
 		for (MouseListener mouseListener : component.getMouseListeners()) {
 			if(mouseListener instanceof SelectionMouseListener) {
				component.removeMouseListener(mouseListener);
			}
		}
	}

	/**
	 * Removing and re-adding each such listener moves it to the end of the component's listener
	 * list.
	 */
	public static void refreshListeners(Component component) {
		for (MouseListener mouseListener : component.getMouseListeners()) {
			if(mouseListener instanceof SelectionMouseListener) {
				component.removeMouseListener(mouseListener);
				component.addMouseListener(mouseListener);
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Skip clicks another listener already handled; clicks handled here are consumed in turn.
		if(e.isConsumed()) return;

		if (e.getClickCount() == 2) {
			JTable table = (JTable) e.getSource();
			Point point = e.getPoint();
			int row = table.rowAtPoint(point);
			int column = table.columnAtPoint(point);
			if (row >= 0 && column >= 0 && table.convertColumnIndexToModel(column) == valueColumn) {
				Object value = table.getValueAt(row, column);
				// labelColumn is a model index, so it is converted to a view index before the
				// value is read.
				Object label = labelColumn != -1 ? table.getValueAt(row, table.convertColumnIndexToView(labelColumn)) : null;
				showDialog(value, label != null ? label.toString() : null, point, table);
				e.consume();
			}
		}
	}

	/**
	 * Counts newline characters only, so text without a newline gives 0.
	 */
	private static int countLines(String str) {
		int lines = 0;
		for (char c : str.toCharArray()) {
			if(c == '\n') lines++;
		}
		return lines;
	}

	public static void showValue(Object value, Point point, Component parent) {
		showDialog(value, null, point, parent);
	}

	private static void showDialog(Object value, String label, Point point, Component parent) {
		final String valueStr = valueToText(value);
		// The row count is the larger of the newline count and length / 40, clamped to between 5
		// and 20. For example 300 characters with 2 newlines gives max(2, 7) = 7, a 10-character
		// value gives 0 and is raised to 5, and 2000 characters gives 50 and is cut to 20.
		final int rows = Math.max(countLines(valueStr), valueStr.length() / COLUMNS);

		JTextArea textArea = new JTextArea(valueStr, Math.max(Math.min(rows, MAX_ROWS), MIN_ROWS), COLUMNS);
		UIUtils.styleEditorTextComponent(textArea);
		UIUtils.enableLcdText(textArea);
		textArea.setEditable(false);
		textArea.setLineWrap(true);

		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setMaximumSize(new Dimension(800, 600));
		scrollPane.setMinimumSize(new Dimension(500, 200));

		JDialog dialog = TableRowDialogs.createDialog(label, scrollPane, parent, point);
		dialog.setResizable(true);
		dialog.setVisible(true);
	}

	/**
	 * Null shows as <null>, and iterables are flattened recursively with each element followed by
	 * a newline.
	 */
	private static String valueToText(Object value) {
		if(value == null) return "<null>";
		if(value instanceof Iterable) {
			StringBuilder builder = new StringBuilder();
			for (Object o : (Iterable)value) {
				builder.append(valueToText(o)).append('\n');
			}
			return builder.toString();
		}
		return String.valueOf(value);
	}
}
