/*
 * Base for views of the selected model nodes: it remembers the selection passed to setNodes, and
 * createScrollPane wraps a JTreeTable in a configured scroll pane. The popup listener attached
 * there reads selectedNodes back from this panel on each popup trigger, so the menu reflects the
 * last setNodes or clear call. Subclasses supply the component and call createScrollPane once
 * their table exists.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TableUtils.TableOptions;
import com.xk72.charles.gui.lib.TreeSetup;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.ModelNodeView;
import com.xk72.charles.model.ModelNode;

import java.awt.event.MouseEvent;
import java.util.EnumSet;

import javax.swing.JScrollPane;

public abstract class AbstractNodePanel implements ModelNodeView {

    /**
     * TransactionPopupListener reads this field directly; it is null before the first setNodes and
     * after clear.
     */
    public ModelNode[] selectedNodes;

    protected final JScrollPane createScrollPane(final JTreeTable table) {
        final JScrollPane scrollPane = configureTable(table, EnumSet.noneOf(TableOptions.class));
        return scrollPane;
    }

    private JScrollPane configureTable(JTreeTable table,
                                       EnumSet<TableOptions> options) {
        TableUtils.applyTableOptions(table, options);

        // style tree
        TreeSetup.expandAll(table.getTree(), true, 1);
        UIUtils.configureTable(table);
        // Hiding the root while showing root handles gives the top-level children their own expand
        // and collapse handles.
        table.getTree().setRootVisible(false);
        table.getTree().setShowsRootHandles(true);
        table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        table.setShowVerticalLines(false);
        table.addMouseListener(new SelectionMouseListener(
                MouseEvent.BUTTON1, 0));
        table.addMouseListener(new TransactionPopupListener(this));

        // put table into scroll pane
        final JScrollPane scrollPane = new JScrollPane(table);
        UIUtils.clearScrollPaneBorder(scrollPane);
        // Stores this panel on the scroll pane, so code that holds only the component can get back
        // to the panel.
        scrollPane.putClientProperty("myClientProperty", this);
        return scrollPane;
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        selectedNodes = nodes;
    }

    @Override
    public void clear() {
        selectedNodes = null;
    }

    @Override
    public String getTitle() {
        return "Overview";
    }

    @Override
    public final boolean isAvailable() {
        return true;
    }
}
