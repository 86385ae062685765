/*
 * Combo box editor for the find input that shows a FindHistoryItem as its bare query text in a
 * 20-column text field, so picking a history entry puts only the query in the box.
 */
package com.xk72.charles.gui.find;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

final class FindComboBoxEditor extends BasicComboBoxEditor {

    private AdvancedFindDialog dialog;

    FindComboBoxEditor(AdvancedFindDialog dialog) {
    }

    public final JTextField createEditorComponent() {
        return new JTextField(20);
    }

    public final Object getItem() {
        return super.getItem();
    }

    public final void setItem(Object o) {
        if(o instanceof FindHistoryItem) {
            super.setItem(((FindHistoryItem) o).getQuery());
        } else {
            super.setItem(o);
        }
    }
}
