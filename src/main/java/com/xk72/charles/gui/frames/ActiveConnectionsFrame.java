/*
 * Builds the window that shows the connection model as a sortable table, hands out the proxy
 * listener that feeds it, and runs a repeating task while the frame lives. makeTable creates the
 * model and stores it in activeTableModel, where the listener's task objects reach it through the
 * frame. Those tasks therefore need makeTable to have run first.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.gui.lib.JTableFrame;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.session.tables.DurationTableCellRenderer;
import com.xk72.charles.gui.session.tables.YesNoTableCellRenderer;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyListener;

import java.util.Date;
import java.util.TimerTask;

import javax.swing.JTable;
import javax.swing.table.TableRowSorter;

public class ActiveConnectionsFrame extends JTableFrame implements Marker {
    private static final long idleTimeoutMillis = 1000L * 60L * 5L;

    /**
     * Scheduled in the constructor and stopped only by shutdown.
     */
    private final TimerTask task = new TrimTask(this);
    static final Object lock = new Object();

    private final ProxyListener listener = new ActiveConnectionsListener(this);

    public ProxyListener getListener() {
        return listener;
    }

    /**
     * Null until makeTable runs.
     */
    ActiveConnectionsFrame$ActiveTableModel activeTableModel;

    public void shutdown() {
        task.cancel();
    }

    protected JTable makeTable() {
        activeTableModel = new ActiveConnectionsFrame$ActiveTableModel();
        final TableRowSorter sorter = new TableRowSorter<ActiveConnectionsFrame$ActiveTableModel>(activeTableModel);

        JTable t;
        // One flag per model column: Client Process, TLS, Connected From and Connected To get
        // false, and the rest get true.
        boolean[] b = new boolean[activeTableModel.getColumnCount()];
        for (int i = 0; i < b.length; i++) {
            b[i] = true;
        }
        b[2] = false;
        b[3] = false;
        b[4] = false;
        b[5] = false;

        t = new MemoryJTable(activeTableModel, b, sorter, "ActiveConnectionsFrame.TABLE_COLUMN_STATES") {
            protected void layoutColumns() {
                // Sizes columns to sample values: the longest status word, four-digit counts, the
                // current date and a five-digit duration. The leftover width then goes to
                // Connected To alone.
                TableUtils.fitColumnWidth(this, 0, 5, "Connecting", true);
                TableUtils.fitColumnWidth(this, 1, 5, Connection.Type.OPAQUE.getDisplayName(null), true);
                TableUtils.fitColumnWidth(this, 6, 5, 1000, true);
                TableUtils.fitColumnWidth(this, 7, 5, 1000, true);
                TableUtils.fitColumnWidth(this, 8, 5, 1000, true);
                TableUtils.fitColumnWidth(this, 9, 5, new Date(), true);
                TableUtils.fitColumnWidth(this, 11, 5, 99999, true);
                TableUtils.fitColumnWidth(this, 12, 5, Connection.Route.SOCKS.getDisplayName(null), true);
                TableUtils.distributeWidthsFairly(this, new int[] {5}, new float[] {1.0F});
            }
        };
        // Renderers are chosen by column class: Date for Start and End, and Long for Duration.
        t.setDefaultRenderer(Date.class, new com.xk72.charles.gui.session.tables.DateTimeTableCellRenderer());
        t.setDefaultRenderer(Boolean.class, new YesNoTableCellRenderer());
        t.setDefaultRenderer(Long.class, new DurationTableCellRenderer());
        t.setDefaultRenderer(com.xk72.charles.gui.session.tables.ByteSize.class, new com.xk72.charles.gui.session.tables.SizeTableCellRenderer());

        t.addMouseListener(new ConnectionPopupListener(this, 5));

        TableUtils.setupTable(t);
        return t;
    }

    public ActiveConnectionsFrame() {
        super("Active Connections");
        // The first run comes one second after construction.
        com.xk72.util.BackgroundExecutor.schedule(task, 1000L, 1000L); // every second
    }
}
