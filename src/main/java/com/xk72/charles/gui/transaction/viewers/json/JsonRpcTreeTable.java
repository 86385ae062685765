/*
 * Tree table for the JSON-RPC view. It keeps a reference to its owning viewer, and on each layout
 * it widens column 0 and lets column 2 take the leftover width before the default layout runs.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class JsonRpcTreeTable extends JTreeTable {

    final JSONRPCViewer owner;

    JsonRpcTreeTable(JSONRPCViewer viewer, TreeTableModel model) {
        super(model);
        this.owner = viewer;
    }

    @Override
    public void doLayout() {
        TableUtils.growColumnWidth(this, 0, 5);
        TableUtils.fillRemainingWidth(this, 2);
        super.doLayout();
    }
}
