/*
 * Shows a transaction's request or response headers as a two-column name/value table without grid
 * lines or header row, and can select the cells that a find hit covers. One JTable is built in the
 * constructor with an empty model, and createViewer swaps in a model for the chosen headers.
 * showHit maps a hit's character range onto cells by walking them in row order and summing their
 * text lengths.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.NameValueTableCellRenderer;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TableUtils.TableOptions;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;
import java.util.EnumSet;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public final class HeadersViewer extends AbstractViewer {
    private final JTable table;

    public HeadersViewer() {
        // The table starts with an empty Fields model, so it is usable before any transaction is
        // shown.
        this.table = new JTable(new HeaderTableModel(new Fields())) {
            @Override
            public void doLayout() {
                TableUtils.growColumnWidth(this, 0, 5);
                TableUtils.fillRemainingWidth(this, 1);
                super.doLayout();
            }
        };
        this.table.addMouseListener(new SelectionMouseListener(1, 0));
        this.table.setDefaultRenderer(Object.class, new NameValueTableCellRenderer());
        TableUtils.applyTableOptions(this.table, EnumSet.of(TableOptions.NoStripes, TableOptions.CustomFont));
        this.table.setShowGrid(false);
        this.table.setTableHeader(null);
        this.table.setColumnSelectionAllowed(false);
        this.table.setRowSelectionAllowed(true);
    }

    @Override
    public final String getTitle() {
        return "Headers";
    }

    @Override
    public final int getSelectedIndex() {
        return 4;
    }

    @Override
    public final void addMouseListener2(MouseListener mouseListener) {
        this.table.addMouseListener(mouseListener);
    }

    @Override
    public final ViewerComponent createViewer(Transaction transaction, int flags) {
        Fields headers = ViewerUtils.getHeaders(transaction, flags);
        if(headers != null) {
            HeaderTableModel model = new HeaderTableModel(headers);
            this.table.setModel(model);
            // Invalidating and then validating after the model swap lays out the columns again for
            // the new content.
            this.table.invalidate();
            this.table.validate();
            return new ViewerComponent(this.table);
        } else return null;
    }

    @Override
    public final boolean hasFlags(Transaction transaction, int flags) {
        Fields headers = ViewerUtils.getHeaders(transaction, flags);
        if(headers != null) return true; else return false;
    }

    @Override
    public final Integer findHitOffset(ModelNodeHit modelNodeHit) {
        // Only hits whose location value is 1 or 4 belong to this viewer, and they all map to
        // offset 0.
        if(modelNodeHit.getWhere() != 1 && modelNodeHit.getWhere() != 4) return null;
        return 0;
    }

    @Override
    public final int getIndex() {
        return 80;
    }

    @Override
    public final void showHit(ModelNodeHit modelNodeHit) {
        this.table.grabFocus();
        TableModel model = this.table.getModel();
        boolean valuesSet = false;
        int offset = 0;
        // Cells are read as one text run in row-major order. Example: cells of length 4 and 9 span
        // 0–4 and 6–15, so a hit from 7 to 10 selects only the second cell.
        for(int row = 0; row < model.getRowCount(); ++row) {
            for(int col = 0; col < model.getColumnCount(); ++col) {
                Object value = model.getValueAt(row, col);
                int length = value == null ? 0 : value.toString().length();
                int newOffset = offset + length;
                if((!valuesSet && newOffset > modelNodeHit.getStart()) || (valuesSet && offset <= modelNodeHit.getEnd())) {
                    // The first matching cell starts a fresh selection, and later cells that begin
                    // at or before the hit's end extend it.
                    this.table.changeSelection(row, col, false, valuesSet);
                    valuesSet = true;
                }
                offset = newOffset;
                // two extra characters are counted once any text has been seen
                if(newOffset > 0) offset += 2;
            }
        }
    }
}
