/*
 * Holds the rows of the active connections table: one entry per top-level connection, kept in an
 * ArrayList in arrival order and also in a doubly linked list of entries that are still open. Rows
 * are shown newest first, so view row r reads list index size - (r + 1). Each entry's port must
 * equal its list index, or the row numbers fired by the event methods point at the wrong row. add
 * appends and links an entry, and the remoteConnection and transaction methods update its counters
 * and redraw its row. remove unlinks the entry and marks it complete, and trim drops expired
 * finished entries and renumbers the rest.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.gui.lib.ColumnLayoutSource;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class ActiveConnectionsFrame$ActiveTableModel extends AbstractTableModel implements ColumnLayoutSource {
    /**
     * All entries, open or finished, in the order add received them; getRowCount and getValueAt
     * read this list, and only trim removes from it.
     */
    private final ArrayList<ConnectionEntry> connections;
    /**
     * Ends of the linked list of entries not yet passed to remove; findEntry walks it from head,
     * so a finished entry can no longer be found and its counters stop changing.
     */
    private ConnectionEntry head;
    private ConnectionEntry tail;

    /**
     * Caps the lines shown in the Connected To cell: with 130 endpoints the cell lists the first
     * 100, one per line, then appends " and 30 more...".
     */
    private static final int MAX_LISTED_ADDRESSES = 100;

    /**
     * One value per model column, 13 in all to match getColumnCount; Client Process, TLS,
     * Connected From and End get -1, and the other nine columns get the distinct values 0 to 8.
     */
    public int[] getInitialPositions() {
        return new int[] {0, 2, -1, -1, -1, 3, 4, 5, 6, 7, -1, 8, 1};
    }

    public ActiveConnectionsFrame$ActiveTableModel() {
        this.connections = new ArrayList<ConnectionEntry>();
    }

    public String getColumnFullName(int col) {
        return getColumnName(col);
    }

    /**
     * Integer, Date and Long are Comparable, so the row sorter orders these columns by value
     * rather than by text, and the frame picks renderers by these classes; Duration is a Long of
     * milliseconds.
     */
    public Class getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 6: // Connections
            case 7: // Transactions
            case 8: // Active
                return Integer.class;
            case 9:
            case 10:
                return Date.class;
            case 11:
                return Long.class;
            default:
                return super.getColumnClass(columnIndex);
        }
    }

    public int getRowCount() {
        return connections.size();
    }

    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return "Status";
            case 1:
                return "Type";
            case 2:
                return "Client Process";
            case 3:
                return "TLS";
            case 4:
                return "Connected From";
            case 5:
                return "Connected To";
            case 6:
                return "Connections";
            case 7:
                return "Transactions";
            case 8:
                return "Active";
            case 9:
                return "Start";
            case 10:
                return "End";
            case 11:
                return "Duration";
            case 12:
                return "Proxy";
            default:
                return null;
        }
    }

    public int getColumnCount() {
        return 13;
    }

    private static String statusOf(List<ProxyEndpoint> endpoints) {
        if (endpoints.isEmpty()) {
            return "Connecting";
        } else {
            return "Active";
        }
    }

    private static Object describeAddresses(List<ProxyEndpoint> endpoints) {
        final Object obj;
        if (endpoints.isEmpty()) {
            obj = null;
        } else if (endpoints.size() == 1) {
            obj = endpoints.get(0);
        } else {
            final StringBuilder buffer = new StringBuilder();

            final Iterator<ProxyEndpoint> it = endpoints.iterator();
            buffer.append(it.next().toString());
            int i = 1;
            while (it.hasNext() && i++ < MAX_LISTED_ADDRESSES) {
                buffer.append("\n");
                buffer.append(it.next());
            }
            if (endpoints.size() > MAX_LISTED_ADDRESSES) {
                buffer.append(" and ");
                buffer.append(endpoints.size() - MAX_LISTED_ADDRESSES);
                buffer.append(" more...");
            }
            obj = buffer.toString();
        }
        return obj;
    }

    public Object getValueAt(int row, int col) {
        final Object obj;

        final int size = connections.size();

        // A row at or past the current list size yields null instead of an index error.
        if (row < size) {
            final ConnectionEntry een;
            // Reverses the list order so the newest entry is row 0: with 4 entries, row 0 reads
            // index 3 and row 3 reads index 0.
            final Connection c = (een = connections.get(size - (row + 1))).connection;

            switch (col) {
                // Not a visible column; the popup listener asks for it to learn which connection a
                // click landed on.
                case -1:// the connection itself
                    obj = c;
                    break;
                case 0: // Status
                    final String status;
                    // Status reads Connecting while open with no endpoint yet, Active once
                    // remoteConnection has recorded one, and Complete after remove clears active.
                    if (een.active) {
                        final List<ProxyEndpoint> endpoints;
                        if (!(endpoints = een.entries).isEmpty()) {
                            status = "Active";
                        } else {
                            status = "Connecting";
                        }
                    } else {
                        status = "Complete";
                    }
                    obj = status;
                    break;
                case 1: // type
                    final Connection.Type type;
                    if ((type = c.getType()) == null) {
                        obj = null;
                    } else {
                        obj = type.getDisplayName(c);
                    }
                    break;
                case 2: // Client Process
                    obj = c.getSessionId();
                    break;
                case 3: // TLS
                    obj = c.getDescription();
                    break;
                case 4: // Connected From
                    obj = een.remoteAddress;
                    break;
                case 5: // Connected To
                    List<ProxyEndpoint> endpoints;
                    // A single endpoint is returned as the object itself; several are joined into
                    // one string, one per line, up to the cap.
                    if ((endpoints = een.entries).isEmpty()) {
                        obj = null;
                    } else if (endpoints.size() == 1) {
                        obj = endpoints.get(0);
                    } else {
                        StringBuilder buffer = new StringBuilder();

                        Iterator<ProxyEndpoint> it = endpoints.iterator();
                        buffer.append(it.next().toString());
                        int i = 1;
                        while (it.hasNext() && i++ < MAX_LISTED_ADDRESSES) {
                            buffer.append("\n");
                            buffer.append(it.next());
                        }
                        if (endpoints.size() > MAX_LISTED_ADDRESSES) {
                            buffer.append(" and ");
                            buffer.append(endpoints.size() - MAX_LISTED_ADDRESSES);
                            buffer.append(" more...");
                        }
                        obj = buffer.toString();
                    }
                    break;
                case 6: // Connections
                    // Counts the distinct endpoints that remoteConnection has recorded.
                    obj = een.entries.size();
                    break;
                case 7: // Transactions
                    obj = een.requestCount;
                    break;
                case 8: // Active
                    // Shows errorCount, which transactionStarted raises and transactionComplete
                    // and transactionCancelled lower, so it is the number of transactions still in
                    // progress.
                    obj = een.errorCount;
                    break;
                case 9: // Start
                    obj = een.startTime;
                    break;
                case 10: // End
                    obj = een.lastActivity;
                    break;
                case 11: // Duration
                    final Date d;
                    // An open entry has no lastActivity, so its duration runs up to now: started 5
                    // seconds ago and still open gives 5000; once remove stamps lastActivity the
                    // value stops growing.
                    if ((d = een.lastActivity) == null) {
                        obj = new Date().getTime() - een.startTime.getTime();
                    } else {
                        obj = d.getTime() - een.startTime.getTime();
                    }
                    break;
                case 12: // Proxy
                    obj = c.getRoute().getDisplayName(c);
                    break;
                default:
                    obj = null;
            }
        } else {
            obj = null;
        }

        return obj;
    }

    private synchronized ConnectionEntry findEntry(Connection connection) {
        // A child connection is looked up by its parent, so events on a child update the parent's
        // row; returns null when no open entry matches.
        final Connection parent = connection.getParent() == null ? connection : connection.getParent();

        ConnectionEntry een = head;
        while (een != null) {
            if (een.connection.equals(parent)) {
                return een;
            }
            een = een.next;
        }
        return null;
    }

    /**
     * Matches the exact connection, with no parent lookup, and splices it out while fixing head
     * and tail; clearing next and previous leaves the detached entry with no links into the list.
     */
    private synchronized ConnectionEntry unlinkEntry(Connection connection) {
        // returns the unlinked entry

        ConnectionEntry een = head;
        while (een != null) {
            if (een.connection.equals(connection)) {
                break;
            }
            een = een.next;
        }
        if (een == null) {
            return null;
        }

        if (een.previous == null) {
            head = een.next;
        } else {
            een.previous.next = een.next;
        }
        if (een.next == null) {
            tail = een.previous;
        } else {
            een.next.previous = een.previous;
        }

        een.next = null;
        een.previous = null;

        return een;
    }

    public synchronized void add(Connection connection) {
        // An open entry for the connection or its parent already exists, so repeated add calls
        // still make one row.
        if (findEntry(connection) != null) {
            return;
        }

        // The size passed here is the index the entry takes when appended below, which is the
        // value trim later checks against port.
        final ConnectionEntry een = new ConnectionEntry(connection, connections.size());

        if (tail == null) {
            head = een;
        } else {
            tail.next = een;
            een.previous = tail;
        }
        tail = een;

        connections.add(een);

        // The new entry is the newest, so it appears at view row 0.
        fireTableRowsInserted(0, 0);
    }

    public synchronized void remove(Connection connection) {
        if (connection.getParent() != null) {
            // child connections are tracked through their parent
            return;
        }

        ConnectionEntry een = unlinkEntry(connection);
        // Stamping lastActivity freezes Duration and starts the age that isExpired checks.
        een.lastActivity = new Date();
        een.active = false;
        // Turns the list index into a view row: with 6 entries and port 2 the row is 6 - 3 = 3.
        int idx = connections.size() - (een.port + 1);
        fireTableRowsUpdated(idx, idx);
    }

    /**
     * Removes expired entries in one pass while keeping each survivor's port equal to its new list
     * index.
     */
    public synchronized void trim() {
        ConnectionEntry een;
        int removed = 0;
        for (int i = 0; i < connections.size(); i++) {
            een = connections.get(i);

            if (isExpired(een)) {
                connections.remove(i);

                // The list is already one shorter, so this gives the row the entry had before
                // removal: removing index 1 of 5 yields 4 - 1 = 3, the same as 5 - (1 + 1).
                int idx = connections.size() - i;
                fireTableRowsDeleted(idx, idx);

                // Steps back so the entry that slid into index i is checked too.
                i--;
                removed++;
            } else {
                // Each survivor moves down by the number of entries removed before it, e.g. port 4
                // becomes 2 after two earlier removals.
                een.port -= removed;
            }
        }

        // Verifies the renumbering; any entry whose port differs from its index throws
        // IllegalStateException.
        for (int i = 0; i < connections.size(); i++) {
            een = connections.get(i);
            if (een.port != i) {
                // this should never happen
                throw new IllegalStateException();
            }
        }
    }

    private static boolean isExpired(ConnectionEntry entry) {
        // finished connections are kept for five minutes
        final Date expiry;

        // Open entries never expire whatever their age; the cutoff is compared with the
        // lastActivity that remove sets.
        if (entry.active) {
            return false;
        } else if (entry.lastActivity.before(expiry = new Date(System.currentTimeMillis() - 300000L))) {
            return true;
        } else {
            return false;
        }
    }

    public void remoteConnection(Connection connection, ProxyEvent proxyEvent) {
        ConnectionEntry een = findEntry(connection);

        String externalProxyProtocol;

        // When the event carries an external proxy protocol, the endpoint records the upstream
        // proxy's address and port instead of the remote host's.
        InetAddress remoteAddress = ((externalProxyProtocol = proxyEvent.getExternalProxyProtocol()) == null) ? proxyEvent.getRemoteAddress() : proxyEvent.getProxyAddress();
        int remotePort = (externalProxyProtocol == null) ? proxyEvent.getRemotePort() : proxyEvent.getProxyPort();

        ProxyEndpoint proxyEndpoint = new ProxyEndpoint(remoteAddress, remotePort, externalProxyProtocol);
        // contains relies on ProxyEndpoint equality, so a repeated endpoint adds no line and
        // leaves the Connections count unchanged.
        if (!een.entries.contains(proxyEndpoint)) {
            een.entries.add(proxyEndpoint);
        }

        // Redrawn now that it is Active, with its endpoint and the Client Process named while
        // the request header was read.
        int idx = connections.size() - (een.port + 1);
        fireTableRowsUpdated(idx, idx);
    }

    public void transactionStarted(Connection connection) {
        ConnectionEntry een = findEntry(connection);
        // A started transaction counts both toward the Transactions total and toward the
        // in-progress count.
        een.errorCount++;
        een.requestCount++;

        int idx = connections.size() - (een.port + 1);
        fireTableRowsUpdated(idx, idx);
    }

    public void transactionComplete(Connection connection) {
        ConnectionEntry een = findEntry(connection);
        // Completion lowers only the in-progress count; Transactions keeps the total.
        een.errorCount--;

        int idx = connections.size() - (een.port + 1);
        fireTableRowsUpdated(idx, idx);
    }

    public void transactionCancelled(Connection connection) {
        ConnectionEntry een = findEntry(connection);
        // Cancellation undoes both increments made by transactionStarted, so a cancelled
        // transaction is not counted in Transactions.
        een.errorCount--;
        een.requestCount--;

        int idx = connections.size() - (een.port + 1);
        fireTableRowsUpdated(idx, idx);
    }
}
