/*
 * Shows a transaction details model in a tree table and keeps the model in step with the
 * selection: setNodes and clear update both the inherited selection and the model.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JScrollPane;

public class GeneralPanel extends AbstractNodePanel {

    private final TransactionDetailsBase model;
    public JTreeTable table;

    private final JScrollPane scrollPane;

    public GeneralPanel(TransactionDetailsBase model) {
        this.model = model;
        table = new OverviewTreeTable(this, model.getTreeTable());

        // The table is styled before createScrollPane applies the shared table setup and wraps it.
        UIUtils.styleTreeTable(table);
        scrollPane = createScrollPane(table);
    }

    public final JTreeTable getTable() {
        return table;
    }

    @Override
    public final Component getComponent() {
        return scrollPane;
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        super.setNodes(nodes);

        model.setNodes(nodes);
    }

    @Override
    public final void clear() {
        super.clear();

        model.clear();
    }
}
