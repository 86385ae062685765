/*
 * Menu action whose name becomes its menu text. When chosen, it removes one column from the
 * extensible session table model, at the index given when the action was built.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Header menu item that removes a custom column from the model.
 */
final class DeleteCustomColumnAction extends AbstractAction {
    private final HeaderPopupListener listener;
    private final ExtensibleSessionSequenceTableModel model;
    /**
     * Fixed at construction, so the action removes this index even if the columns have changed
     * since the menu was built.
     */
    private final int column;

    DeleteCustomColumnAction(HeaderPopupListener listener, String name, ExtensibleSessionSequenceTableModel model, int column) {
        super(name);
        this.listener = listener;
        this.model = model;
        this.column = column;
    }

    public final void actionPerformed(ActionEvent e) {
        model.removeColumn(column);
    }
}
