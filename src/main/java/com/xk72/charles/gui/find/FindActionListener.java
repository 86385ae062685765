/*
 * Runs a find when the dialog's action fires. Query text that was typed but not yet committed in
 * the combo box is committed first. The dialog then searches with its current find options.
 */
package com.xk72.charles.gui.find;

import com.xk72.util.CollectionUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FindActionListener implements ActionListener {

    private AdvancedFindDialog dialog;

    FindActionListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent e) {
        if(this.hasChangedQuery()) {
            // commit the edited text to the combo box before searching
            this.dialog.input.actionPerformed(new ActionEvent(this.dialog.input.getEditor(), 0, ""));
        }
        this.dialog.search(this.dialog.getFindOptions());
    }

    private boolean hasChangedQuery() {
        // Compares the editor text with the selected item. For a history entry, its query is used,
        // so with entry "foo" selected and "foob" typed, the query counts as changed.
        Object o = this.dialog.input.getEditor().getItem();
        Object selected = this.dialog.input.getSelectedItem();
        if(selected instanceof FindHistoryItem) {
            if(!CollectionUtil.equal(o, ((FindHistoryItem) selected).getQuery())) {
                return true;
            } else {
                return false;
            }
        } else {
            if(!CollectionUtil.equal(o, selected)) {
                return true;
            } else {
                return false;
            }
        }
    }
}
