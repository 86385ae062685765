/*
 * Helpers for setting up JTables and sizing their columns, plus a value type that pairs a network
 * interface with one of its addresses. The sizing helpers take model column indexes and map them
 * to view columns through getColumn2. They measure widths by asking the header and cell renderers
 * for preferred sizes. Some helpers grow columns to fit their content, while others split the
 * table's current width among chosen columns. Instances holding an address come from
 * listAddresses, which filters out wildcard, link-local, loopback and multicast addresses.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.network.InterfaceAddressComparator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class TableUtils {
    /**
     * Both fields stay null for instances made with the public no-argument constructor.
     */
    private NetworkInterface networkInterface;
    private InetAddress address;

    public TableUtils() {}

    /**
     * Styling choices for applyTableOptions.
     */
    public enum TableOptions {
        /** no alternating row stripes */
        NoStripes,
        /** use the fonts configured for tables */
        CustomFont
    }

    /**
     * Applies the default options: striped rows and the standard font.
     */
    public static void setupTable(JTable t) {
        applyTableOptions(t, EnumSet.noneOf(TableOptions.class));
    }

    public static void applyTableOptions(JTable t, EnumSet<TableOptions> options) {
        UIUtils.configureTable(t);

        // Stripes are on unless NoStripes is given; the style is set as a client property for the
        // look and feel to read.
        boolean stripes = !options.contains(TableOptions.NoStripes);
        if (stripes) {
            t.putClientProperty("Quaqua.Table.style", "striped");
        }

        boolean customFont = options.contains(TableOptions.CustomFont);
        if (customFont) {
            Font font = UIUtils.getConfiguredFont("Table");
            t.setFont(font);
            // Row height only ever grows: it becomes the larger of the current height and the font
            // height plus the row margin. For example, a current height of 16 against 14 + 1 keeps
            // 16.
            t.setRowHeight(Math.max(t.getRowHeight(), UIUtils.getFontHeight(t, font) + t.getRowMargin()));
            if (t.getTableHeader() != null) {
                t.getTableHeader().setFont(UIUtils.getConfiguredFont("TableHeader"));
            }
        }

        // Tree tables apply the same font and stripe choices to their inner tree and add a
        // listener for popup clicks on it.
        if (t instanceof JTreeTable) {
            JTree tree = ((JTreeTable) t).getTree();
            if (customFont) {
                tree.setFont(UIUtils.getConfiguredFont("Tree"));
            }

            if (stripes) {
                tree.putClientProperty("Quaqua.Tree.style", "striped");
            }

            ((JTreeTable) t).getTree().putClientProperty("Quaqua.Component.cellRendererFor", t);

            tree.addMouseListener(new TreePopupMouseListener(tree, t));
        }
    }

    /**
     * The model index is mapped to its view position before the lookup, so the column must be
     * shown; a hidden column maps to -1 and the lookup fails.
     */
    public static TableColumn getColumn2(JTable t, int index) {
        return t.getColumnModel().getColumn(t.convertColumnIndexToView(index));
    }

    private static TableCellRenderer getColumnRenderer(JTable t, int index) {
        // Returns the renderer that JTable picks for row 0 of that column.
        return t.getCellRenderer(0, t.convertColumnIndexToView(index));
    }

    public static void setTerminateEditOnFocusLost(JTable t) {
        // JTable reads this client property to end an edit when focus leaves the table.
        t.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    /**
     * The result is the widest preferred width among the header cell and every row's cell. An
     * empty table measures one null cell, so the column still gets the renderer's base width.
     */
    public static int getPreferredColumnWidth(JTable t, int modelIndex) {
        int width = 0;
        int rowCount = 0;
        TableModel model = t.getModel();
        if (t.getTableHeader() != null) {
            TableCellRenderer headerRenderer = t.getTableHeader().getDefaultRenderer();
            Object colValue = getColumn2(t, modelIndex).getHeaderValue();
            Component c = headerRenderer.getTableCellRendererComponent(t, colValue, false, false, 0, 0);
            width = c.getPreferredSize().width;
        }
        TableCellRenderer columnRenderer = getColumnRenderer(t, modelIndex);
        rowCount = t.getRowCount();
        if (rowCount > 0) {
            for (int row = 0; row < rowCount; row++) {
                Object cellValue = model.getValueAt(row, modelIndex);
                Component c = columnRenderer.getTableCellRendererComponent(t, cellValue, false, false, row, modelIndex);
                int thisWidth = c.getPreferredSize().width;
                if (thisWidth > width) {
                    width = thisWidth;
                }
            }
        } else {
            Component c = columnRenderer.getTableCellRendererComponent(t, null, false, false, 0, modelIndex);
            int thisWidth = c.getPreferredSize().width;
            if (thisWidth > width) {
                width = thisWidth;
            }
        }

        return width;
    }

    /**
     * Sets every column's preferred width to the widest of its header and cells, plus 5 px as
     * fitColumnWidth adds.
     */
    public static void fitColumns(JTable t) {
        for (int i = 0; i < t.getColumnCount(); i++) {
            int modelIndex = t.convertColumnIndexToModel(i);
            growColumnWidth(t, modelIndex, 5);
        }
    }

    public static void setColumnWidth(JTable t, int modelIndex, int width) {
        TableColumn col = getColumn2(t, modelIndex);
        col.setPreferredWidth(width);
    }

    /**
     * Sizes a column for one given value instead of all rows: the wider of the header and that
     * value, plus 5 px. For example, a 40 px header and a 62 px value give 67. The table must have
     * a header.
     */
    public static int fitColumnWidth(JTable t, int modelIndex, int row, Object rowValue, boolean shrink) {
        int width = 0;

        TableCellRenderer headerRenderer = t.getTableHeader().getDefaultRenderer();
        Object colValue = getColumn2(t, modelIndex).getHeaderValue();
        Component c = headerRenderer.getTableCellRendererComponent(t, colValue, false, false, 0, 0);
        width = c.getPreferredSize().width;

        TableCellRenderer columnRenderer = getColumnRenderer(t, modelIndex);
        Component rowComponent = columnRenderer.getTableCellRendererComponent(t, rowValue, false, false, 0, modelIndex);
        int rowWidth = rowComponent.getPreferredSize().width;
        if (rowWidth > width) {
            width = rowWidth;
        }
        width += 5;

        setColumnWidth(t, modelIndex, width);
        return width;
    }

    /**
     * Sets the preferred width to the content width plus growBy but returns the content width
     * alone. For example, a measured width of 80 with growBy 5 sets 85 and returns 80.
     */
    public static int growColumnWidth(JTable t, int modelIndex, int growBy) {
        int autoSize = getPreferredColumnWidth(t, modelIndex);

        TableColumn col = getColumn2(t, modelIndex);
        col.setPreferredWidth(autoSize + growBy);
        return autoSize;
    }

    public static void growColumns(JTable t, int[] columns, int growBy) {
        for (int column : columns) {
            growColumnWidth(t, column, growBy);
        }
    }

    /**
     * Sizes model column 0 to its content plus 15 px and also pins that value as its maximum
     * width, so the user cannot widen it further.
     */
    public static int setFirstColumnWidth(JTable t, int modelIndex, int maxWidth) {
        int firstColWidth = getPreferredColumnWidth(t, 0);
        firstColWidth += 15;
        TableColumn col = getColumn2(t, 0);
        col.setPreferredWidth(firstColWidth);
        col.setMaxWidth(firstColWidth);
        return firstColWidth;
    }

    /**
     * Gives the column whatever the table's current width leaves after the other columns'
     * preferred widths. For example, a 600 px table whose other columns take 150 and 200 gives
     * 250. Before layout the table width is 0, so the result can be negative.
     */
    public static void fillRemainingWidth(JTable t, int modelIndex) {
        int otherColumnWidths = 0;
        int viewIndex = t.convertColumnIndexToView(modelIndex);
        for (int i = 0; i < t.getColumnCount(); i++) {
            if (i == viewIndex) {
                continue;
            }
            otherColumnWidths += t.getColumnModel().getColumn(i).getPreferredWidth();
        }
        int tableWidth = t.getWidth() - otherColumnWidths;
        TableColumn col2 = getColumn2(t, modelIndex);
        col2.setPreferredWidth(tableWidth);
    }

    /**
     * Sums the preferred widths of the shown columns whose model index is not listed in rs.
     */
    private static int sumOtherColumnWidths(JTable t, int[] rs) {
        int sum = 0;
        for (int i = 0; i < t.getColumnCount(); i++) {
            boolean ok = false;
            int oi = t.convertColumnIndexToModel(i);
            for (int exclude : rs) {
                if (exclude == oi) {
                    ok = true;
                    break;
                }
            }
            if (ok) {
                continue;
            }

            sum += t.getColumnModel().getColumn(i).getPreferredWidth();
        }
        return sum;
    }

    /**
     * Splits the width left after the other columns between the first two listed columns by their
     * factors. For example, 500 px left with factors 0.6 and 0.4 gives 300 and 200. Both arrays
     * need at least two entries.
     */
    public static void distributeWidths(JTable t, int[] columns, float[] factors) {
        int total = sumOtherColumnWidths(t, columns);
        total = t.getWidth() - total;
        for (int i = 0; i < 2; i++) {
            int colWidth = Math.round(total * factors[i]);
            getColumn2(t, columns[i]).setPreferredWidth(colWidth);
        }
    }

    /**
     * Starts from floor(leftover × factor) for each column and compares it with the column's
     * current preferred width. Each pass matches the total gain against the total loss: growing
     * columns are reset to current plus their factor share of the unmatched gain, and shrinking
     * columns get back their factor share of the matched amount. The loop ends once no column is
     * above or none is below its current width.
     */
    public static void distributeWidthsFairly(JTable t, int[] columns, float[] factors) {
        int total = sumOtherColumnWidths(t, columns);
        total = t.getWidth() - total;

        int[] currPrefs = new int[columns.length];
        for (int i = 0; i < columns.length; i++)
            currPrefs[i] = getColumn2(t, columns[i]).getPreferredWidth();

        int[] newPrefs = new int[columns.length];
        for (int i = 0; i < columns.length; i++)
            newPrefs[i] = (int) Math.floor(total * factors[i]);

        while (true) {
            int overflow = 0, spare = 0;
            float totalOverFactor = 0, totalUnderFactor = 0;
            for (int i = 0; i < columns.length; i++) {
                int diff = newPrefs[i] - currPrefs[i];
                if (diff > 0) {
                    spare += diff;
                    totalOverFactor += factors[i];
                } else if (diff < 0) {
                    overflow -= diff;
                    totalUnderFactor += factors[i];
                }
            }
            if (spare <= 0 || overflow <= 0)
                break;

            int transferWidth = Math.min(spare, overflow);
            spare -= transferWidth;
            for (int i = 0; i < columns.length; i++) {
                int diff = newPrefs[i] - currPrefs[i];
                if (diff > 0) {
                    int add = (int) Math.floor(spare * factors[i] / totalOverFactor);
                    newPrefs[i] = currPrefs[i] + add;
                } else if (diff < 0) {
                    int add = (int) Math.floor(transferWidth * factors[i] / totalUnderFactor);
                    newPrefs[i] += add;
                }
            }
        }

        for (int i = 0; i < columns.length; i++) {
            getColumn2(t, columns[i]).setPreferredWidth(newPrefs[i]);
        }

        sumOtherColumnWidths(t, new int[0]);
    }

    /**
     * Walks the container tree and asks every table in it to stop editing. Every table is visited
     * even after one refuses, and the result is false if any refused. A table that is not editing
     * counts as success.
     */
    public static boolean stopAllCellEditing(Container c) {
        if (c instanceof JTable) {
            JTable t = (JTable) c;
            if (t.getCellEditor() != null) {
                return t.getCellEditor().stopCellEditing();
            } else {
                return true;
            }
        } else {
            boolean ok = true;
            for (Component ch : c.getComponents()) {
                if (ch instanceof Container) {
                    boolean thisOk = stopAllCellEditing((Container) ch);
                    if (!thisOk) {
                        ok = false;
                    }
                }
            }
            return ok;
        }
    }

    private TableUtils(NetworkInterface iface, InetAddress address) {
        this.networkInterface = iface;
        this.address = address;
    }

    public NetworkInterface getNetworkInterface() {
        return networkInterface;
    }

    public InetAddress getAddress() {
        return address;
    }

    /**
     * Gives one entry per usable address of each interface, so an interface with two usable
     * addresses yields two entries. Throws if the interfaces cannot be listed.
     */
    public static List<TableUtils> listAddresses() throws SocketException {
        List<TableUtils> list = new ArrayList<TableUtils>();
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while (ifaces.hasMoreElements()) {
            NetworkInterface iface = ifaces.nextElement();
            Enumeration<InetAddress> nic_addresses = iface.getInetAddresses();
            while (nic_addresses.hasMoreElements()) {
                InetAddress address = nic_addresses.nextElement();
                if (isUsableAddress(address)) {
                    list.add(new TableUtils(iface, address));
                }
            }
        }
        return list;
    }

    /**
     * Sorts the entries with InterfaceAddressComparator and returns the first one, or null when
     * there is no usable address.
     */
    public static TableUtils getPrimaryAddress() throws SocketException {
        List<TableUtils> list = listAddresses();
        Collections.sort(list, new InterfaceAddressComparator());
        if (!list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }

    private static boolean isUsableAddress(InetAddress candidate) {
        // Excludes wildcard, link-local, loopback and multicast addresses; site-local addresses
        // such as 192.168.x.x pass.
        return !candidate.isAnyLocalAddress() && !candidate.isLinkLocalAddress() && !candidate.isLoopbackAddress() && !candidate.isMulticastAddress();
    }
}
