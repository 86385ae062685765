/*
 * Builds a small form with a combo box of every ColumnType and a 20-column header field, then
 * hands it to TableRowDialogs.showDialog with an AddCustomColumnListener. The header popup
 * listener's table parents the dialog.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel$ColumnType;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Header menu item that asks for the type and parameter of a new custom column and adds it to the
 * model.
 */
final class NewCustomColumnAction extends AbstractAction {
    private final HeaderPopupListener listener;
    /**
     * Package-visible, unlike listener, so other classes in this package that hold this action can
     * reach the model.
     */
    final ExtensibleSessionSequenceTableModel model;

    NewCustomColumnAction(HeaderPopupListener listener, String name, ExtensibleSessionSequenceTableModel model) {
        super(name);
        this.listener = listener;
        this.model = model;
    }

    public final void actionPerformed(ActionEvent e) {
        JComboBox<ExtensibleSessionSequenceTableModel$ColumnType> typeBox = new JComboBox<ExtensibleSessionSequenceTableModel$ColumnType>(ExtensibleSessionSequenceTableModel$ColumnType.values());
        JTextField parameterField = new JTextField(20);

        JPanel panel = new JPanel(FormUtils.createDialogLayout());
        panel.add(new JLabel("Type:"));
        panel.add(typeBox);
        panel.add(new JLabel("Header:"));
        panel.add(parameterField);

        // The listener gets this action along with both input components, not values read from
        // them.
        TableRowDialogs.showDialog("New Custom Header Column", panel, new AddCustomColumnListener(this, typeBox, parameterField), listener.table);
    }
}
