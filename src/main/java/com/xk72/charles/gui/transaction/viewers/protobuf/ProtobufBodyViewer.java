package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import java.util.EnumSet;

/**
 * Shows a decoded protobuf body as a tree of its fields; bodies without a known message type show
 * their raw fields.
 */
public class ProtobufBodyViewer extends AbstractProtocolBuffersViewer {

    @Override
    public String getTitle() {
        return "Protobuf";
    }

    @Override
    protected ViewerComponent createView(TypeResolver result, Transaction transaction) {
        // Each transaction gets its own model and tree table, built from its resolved types.
        return new ViewerComponent(createTreeTable(new ProtobufTreeModel(result), transaction));
    }

    protected final JTreeTable createTreeTable(ProtobufTreeModel model, Transaction transaction) {
        JTreeTable treeTable = new JTreeTable(model);
        populateTree(treeTable, transaction);
        return treeTable;
    }

    /**
     * The root row is hidden, so the fields of the message (or the messages of a delimited body)
     * are the top rows.
     */
    protected final void populateTree(JTreeTable treeTable, Transaction transaction) {
        treeTable.getTree().setRootVisible(false);
        // With the root hidden, root handles give the top rows their expand controls.
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().addTreeExpansionListener(new TreeExpansionHandler());
        treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
        TableUtils.applyTableOptions(treeTable, EnumSet.noneOf(TableUtils.TableOptions.class));
        // The popup menu is built for this transaction, so its actions apply to it.
        treeTable.addMouseListener(new TreeTableMouseHandler(getPopupMenu(transaction)));
    }
}
