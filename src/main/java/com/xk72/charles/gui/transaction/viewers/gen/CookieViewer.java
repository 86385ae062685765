/*
 * Shows the cookies from a transaction's headers as a sortable Name/Value table. One table and one
 * sorter are built in the constructor and reused. Each createViewer call parses the headers into a
 * new model and hands that model to both the sorter and the table. The tab is flagged only when a
 * "Cookie" header is present.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.cookies.CookieBase;
import com.xk72.charles.lib.cookies.NameValue;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class CookieViewer extends AbstractViewer {
    protected final JTable table;
    private final TableRowSorter<TableModel> sorter;

    public CookieViewer() {
        // An empty model lets the table and sorter exist before any transaction is shown.
        CookieTableModel model = new CookieTableModel(Collections.<NameValue>emptyList());
        sorter = new TableRowSorter<>(model);
        this.table = new MemoryJTable(model, sorter, "CookieViewer.TABLE_COLUMN_STATES") {
            // With the model's two columns this is 1, so column 0 gets a set width and column 1
            // fills the rest.
            private final int fixedColumnCount = model.getColumnCount() - 1;

            @Override
            protected void layoutColumns() {
                for (int c = 0; c < fixedColumnCount; c++) {
                    TableUtils.setColumnWidth(this, c, 5);
                }
                TableUtils.fillRemainingWidth(this, fixedColumnCount);
                super.doLayout();
            }
        };
        configureTable(table);
        table.addMouseListener(new SelectionMouseListener(MouseEvent.BUTTON1, 0));
    }

    @Override
    public final String getTitle() {
        return "Cookies";
    }

    @Override
    public final int getSelectedIndex() {
        return 4;
    }

    @Override
    public final int getIndex() {
        return 70;
    }

    @Override
    public void addMouseListener2(MouseListener l) {
        table.addMouseListener(l);
    }

    @Override
    public final boolean hasFlags(Transaction transaction, int type) {
        Fields fields = ViewerUtils.getHeaders(transaction, type);
        if (fields != null) {
            // Only the "Cookie" header is checked; no other header flags this tab.
            if (fields.get("Cookie") != null)
                return true;
        }
        return false;
    }

    @Override
    public ViewerComponent createViewer(Transaction transaction, int type) {
        Fields fields = ViewerUtils.getHeaders(transaction, type);
        // A fresh model is built for each transaction rather than changing the previous one.
        CookieTableModel newModel = createTableModel(CookieBase.parseCookies(fields));
        // The sorter instance stays the same, so the table keeps the sorter it was built with
        // while both move to the new model.
        sorter.setModel(newModel);
        table.setModel(newModel);
        // Forces a new layout pass so the columns are laid out again for the new model.
        table.invalidate();
        table.validate();

        // The header is passed separately, so the viewer can place it outside the table body.
        return new ViewerComponent(table, null, table.getTableHeader());
    }

    /**
     * Hook that lets a subclass supply its own model for the parsed cookies.
     */
    protected CookieTableModel createTableModel(List<NameValue> cookies) {
        return new CookieTableModel(cookies);
    }

    public static class CookieTableModel extends AbstractTableModel {
        private final List<NameValue> cookies;

        public CookieTableModel(List<NameValue> cookies) {
            // The list is stored as given, and getCookies returns that same list.
            this.cookies = cookies;

        }

        public List<NameValue> getCookies() {
            return cookies;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return String.class;
        }


        @Override
        public String getColumnName(int column) {
            // Any column other than 0 is reported as "Value".
            if (column == 0) {
                return "Name";
            }

            return "Value";
        }

        @Override
        public int getRowCount() {
            return cookies.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Indexes here are model indexes. JTable converts sorted view rows to model rows
            // before calling this.
            if (columnIndex == 0) {
                return cookies.get(rowIndex).getName();
            } else {
                return cookies.get(rowIndex).getValue();
            }
        }
    }
}
