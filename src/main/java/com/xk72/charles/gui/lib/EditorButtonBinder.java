/*
 * Watches for a newly installed table cell editor and registers a cleanup listener on it. The
 * button and table are kept in fields so that the listener can reach them.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

final class EditorButtonBinder implements PropertyChangeListener {
    private CellEditorListener editorListener;
    final JButton button;
    final JTable table;

    EditorButtonBinder(JButton b, JTable t) {
        button = b;
        table = t;
        editorListener = new EditorCleanupListener(this);
    }
    
    public final void propertyChange(PropertyChangeEvent evt) {
        final TableCellEditor editor;
        // A null new value gets no listener. The cast assumes that every event this object
        // receives carries a TableCellEditor.
        if ((editor = (TableCellEditor) evt.getNewValue()) != null) {
            editor.addCellEditorListener(editorListener);
        }
    }
}
