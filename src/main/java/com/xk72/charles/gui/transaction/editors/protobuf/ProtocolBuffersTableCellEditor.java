/*
 * Cell editor for a protobuf tree table that picks a delegate for each edit from the field's
 * descriptor. Enum fields get a combo box of the enum's value names, bool fields get a true/false
 * combo, and every other type gets a text field. getTableCellEditorComponent chooses and starts
 * the delegate. stopCellEditing and cancelCellEditing end it and clear the choice, and the last
 * committed value is kept for getCellEditorValue. Listeners are registered on both delegates, so
 * they hear events from whichever one is active.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtobufNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.MapFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ScalarValueNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

public final class ProtocolBuffersTableCellEditor implements TableCellEditor
{
    /**
     * Holds "true" and "false", the Boolean.toString forms, so a choice can be stored back as
     * text.
     */
    private static final String[] BOOLEAN_VALUES = new String[]{Boolean.TRUE.toString(), Boolean.FALSE.toString()};

    private final DefaultCellEditor textEditor = new DefaultCellEditor(new JTextField());
    private final DefaultCellEditor choiceEditor = new DefaultCellEditor(new JComboBox())
    {
        {
            ((JComboBox) getComponent()).addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(final ActionEvent e)
                {
                    // Choosing an item commits the edit at once, so no extra Enter or focus change
                    // is needed.
                    stopCellEditing();
                }
            });
        }

    };

    // The editor currently in use
    private DefaultCellEditor activeEditor = null;

    // The value we're editing
    private Object value = null;

    public ProtocolBuffersTableCellEditor()
    {
        // Single border on cell edit
        ((JComponent) textEditor.getComponent()).setBorder(new LineBorder(Color.black));

        // Don't let the combo box behave as a table cell editor component
        ((JComboBox) choiceEditor.getComponent()).putClientProperty("JComponent.isCellEditor", Boolean.FALSE);
    }

    /**
     * Mouse edits need a double click; keyboard and other events start editing straight away.
     */
    @Override
    public final boolean isCellEditable(final EventObject e)
    {
        if (e instanceof MouseEvent)
            return ((MouseEvent) e).getClickCount() >= 2;
        return true;
    }

    @Override
    public final boolean shouldSelectCell(final EventObject e)
    {
        return true;
    }

    /**
     * Returns the live delegate value while editing, and otherwise the value captured when editing
     * last stopped or began.
     */
    @Override
    public final Object getCellEditorValue()
    {
        if (activeEditor != null)
            return activeEditor.getCellEditorValue();
        return value;
    }

    @Override
    public final Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column)
    {
        // The node for the row is read from column 0. Column 0 edits a map key, so the node's
        // parent must be a MapFieldNode and its key field applies; other columns cast the node to
        // a ScalarValueNode and use that node's own field.
        final AbstractProtobufNode node = (AbstractProtobufNode) table.getValueAt(row, 0);
        final Descriptors.FieldDescriptor fieldDescriptor;
        if (column == 0)
            fieldDescriptor = ((MapFieldNode) node.getParent()).getKeyField();
        else
            fieldDescriptor = ((ScalarValueNode) node).getFieldDescriptor();

        final JComboBox combo = (JComboBox) choiceEditor.getComponent();
        if (fieldDescriptor.getType() == Descriptors.FieldDescriptor.Type.ENUM)
        {
            // This is an enum, combo box
            final List<EnumValueDescriptor> values = fieldDescriptor.getEnumType().getValues();
            // Builds the combo entries from the enum's declared value names, in declaration order.
            String[] valueNames = new String[values.size()];
            for (int i = 0; i < valueNames.length; i++)
                valueNames[i] = values.get(i).getName();
            combo.setModel(new DefaultComboBoxModel(valueNames));
            // Only proto3 enums accept values outside the listed ones
            combo.setEditable(fieldDescriptor.getFile().getSyntax() == Descriptors.FileDescriptor.Syntax.PROTO3);

            activeEditor = choiceEditor;
        } else if (fieldDescriptor.getType() == Descriptors.FieldDescriptor.Type.BOOL)
        {
            combo.setModel(new DefaultComboBoxModel(BOOLEAN_VALUES));
            activeEditor = choiceEditor;
        } else
        {
            // This is a string, int, etc.
            activeEditor = textEditor;
        }

        // Saved so that getCellEditorValue still has a value if this edit is cancelled.
        this.value = value;
        return activeEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    @Override
    public final boolean stopCellEditing()
    {
        if (activeEditor != null)
        {
            // A delegate may refuse to stop, for example on invalid input; editing then stays open
            // and false is returned.
            boolean shouldStopEditing = activeEditor.stopCellEditing();

            if (shouldStopEditing)
            {
                value = activeEditor.getCellEditorValue();
                // Clearing the delegate makes later getCellEditorValue calls return the captured
                // value, not the idle delegate's stale one.
                activeEditor = null;
            }

            return shouldStopEditing;
        }

        // With no edit in progress there is nothing to commit, so stopping always succeeds.
        return true;
    }

    @Override
    public final void cancelCellEditing()
    {
        if (activeEditor != null)
        {
            activeEditor.cancelCellEditing();
            // value is not updated, so the value from the start of the edit is still reported.
            activeEditor = null;
        }
    }

    @Override
    public final void addCellEditorListener(final CellEditorListener l)
    {
        textEditor.addCellEditorListener(l);
        choiceEditor.addCellEditorListener(l);
    }

    @Override
    public final void removeCellEditorListener(final CellEditorListener l)
    {
        textEditor.removeCellEditorListener(l);
        choiceEditor.removeCellEditorListener(l);
    }
}
