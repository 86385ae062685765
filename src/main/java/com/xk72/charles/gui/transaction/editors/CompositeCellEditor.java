/*
 * Table cell editor that chooses a delegate for each cell from the cell's value. Boolean values
 * get a TRUE/FALSE combo box and anything else gets a bordered text field. Stop, cancel and value
 * queries go to whichever delegate is active. The last value is remembered for use once no
 * delegate is active.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

public final class CompositeCellEditor implements TableCellEditor {

    private final DefaultCellEditor textEditor;
    private final DefaultCellEditor comboEditor;

    private DefaultCellEditor activeEditor = null;
    private Object value = null;


    public CompositeCellEditor() {
        textEditor = new DefaultCellEditor(new JTextField());
        JComponent editorComponent = (JComponent) textEditor.getComponent();
        editorComponent.setBorder(new LineBorder(Color.black));

        // The combo offers only TRUE and FALSE, so a Boolean cell cannot be set to any other
        // value.
        Boolean[] booleans = new Boolean[]{Boolean.TRUE, Boolean.FALSE};
        comboEditor = new DefaultCellEditor(new JComboBox(booleans));
    }

    @Override
    public final boolean isCellEditable(EventObject event) {
        if (event instanceof MouseEvent) {
            // A mouse edit needs a double click, while keyboard and other events start editing at
            // once.
            return ((MouseEvent) event).getClickCount() >= 2;
        }
        return true;
    }

    @Override
    public final boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    @Override
    public final Object getCellEditorValue() {
        // During an edit, this returns the delegate's live value. After a stop, it returns the
        // value captured at the stop. After a cancel, it returns the value the cell had when
        // editing began; for example, the text "a" edited to "b" and then cancelled yields "a".
        if (activeEditor != null) {
            return activeEditor.getCellEditorValue();
        }
        return value;
    }

    @Override
    public final Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // For example, Boolean.FALSE gets the combo, while the string "abc" or null gets the text
        // field.
        if (value instanceof Boolean) {
            activeEditor = comboEditor;
        } else {
            activeEditor = textEditor;
        }
        // Kept so that getCellEditorValue has a result once no delegate is active.
        this.value = value;
        return activeEditor.getTableCellEditorComponent(
                table, value, isSelected, row, column);
    }

    @Override
    public final boolean stopCellEditing() {
        if (activeEditor != null) {
            boolean stopEditing = activeEditor.stopCellEditing();
            // If the delegate refuses to stop, for instance on invalid input, it stays active and
            // editing goes on.
            if (stopEditing) {
                value = activeEditor.getCellEditorValue();
                activeEditor = null;
            }
            return stopEditing;
        } else {
            return true;
        }
    }

    @Override
    public final void cancelCellEditing() {
        if (activeEditor != null) {
            activeEditor.cancelCellEditing();
            // Dropping the delegate makes getCellEditorValue fall back to the value stored when
            // editing started.
            activeEditor = null;
        }
    }

    @Override
    public final void addCellEditorListener(CellEditorListener l) {
        // Listeners are registered on both delegates, because which one will be active is only
        // known once an edit begins.
        textEditor.addCellEditorListener(l);
        comboEditor.addCellEditorListener(l);
    }

    @Override
    public final void removeCellEditorListener(CellEditorListener l) {
        textEditor.removeCellEditorListener(l);
        comboEditor.removeCellEditorListener(l);
    }

}
