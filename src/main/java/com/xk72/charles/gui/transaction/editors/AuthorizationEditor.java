/*
 * Editable form of the authentication viewer. The tree table is built on a property model whose
 * value column can be edited. When a filter is applied, any cell still being edited is ended
 * first. Then every entry in the inherited authorizations and challenges maps is written back into
 * the transaction's headers for the current type.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.AuthorizationUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.transaction.viewers.gen.AuthenticationViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.proxy.Fields;

import java.awt.Container;

public final class AuthorizationEditor extends AuthenticationViewer {

    @Override
    protected final DefaultTreeTableModel createTable(final DefaultTreeTableNode rootNode) {
        return new PropertyTreeTableModel(this, rootNode);
    }

    @Override
    public final boolean applyFilter(boolean display) {
        if (!super.applyFilter(display)) {
            return false;
        }

        // Ends any cell edit still in progress before the maps are read, so a value still being
        // typed is not left out of the headers.
        TableUtils.stopAllCellEditing((Container) table);

        // With no transaction loaded, the edit counts as accepted but nothing is written.
        if (transaction != null) {
            applyLeftMap();
            applyRightMap();
        }

        return true;
    }

    private void applyRightMap() {
        final Fields headers = ViewerUtils.getHeaders(transaction, type);
        for (String name : challenges.keySet()) {
            String value = AuthorizationUtils.normalizeValue(challenges.get(name));
            // Removing the field before adding it means the edited, normalized value replaces the
            // existing header of that name instead of sitting beside it.
            headers.removeField(name);
            headers.addField(name, value);
        }
    }


    private void applyLeftMap() {
        final Fields headers = ViewerUtils.getHeaders(transaction, type);
        for (String name : authorizations.keySet()) {
            String value = AuthorizationUtils.normalizeValue(authorizations.get(name));
            // The same remove-then-add replacement as for challenges, applied to each
            // authorization entry.
            headers.removeField(name);
            headers.addField(name, value);
        }
    }

}
