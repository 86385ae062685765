/*
 * Wraps a rows model of certificate entries in a checkable model and a SettingsTableEditor. The
 * helper passes title, height and table access through to that editor. Two flags fixed at
 * construction decide which location fields become columns and which the edit form offers. New
 * rows are location matches over an empty Location. addTo builds a new form as the add handler
 * before adding the editor, so setParentComponent must be called before addTo to take effect.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

/**
 * Editable table of locations (protocol, host, port, path, query), each with an enabled check box,
 * with Add / Remove buttons and a sub-dialog to edit a row.
 */
public class LocationsTableHelper {
    private final LocationsTableModel model;
    private final SettingsTableEditor<ClientSSLCertificateEntry> editor;
    private final boolean showPathAndQuery;
    private final boolean showProtocol;
    private Component parentComponent;

    public LocationsTableHelper() {
        // Starts with no rows and shows every column.
        this(new ArrayList<ClientSSLCertificateEntry>());
    }

    public LocationsTableHelper(List<? extends ClientSSLCertificateEntry> rows) {
        this(rows, true, true);
    }

    /**
     * The flags choose whether the path and query, and the protocol, are shown and edited.
     */
    public LocationsTableHelper(List<? extends ClientSSLCertificateEntry> rows, boolean showPathAndQuery, boolean showProtocol) {
        this.showPathAndQuery = showPathAndQuery;
        this.showProtocol = showProtocol;
        // The rows are copied into a new list, which also narrows the wildcard element type to
        // exactly ClientSSLCertificateEntry.
        this.model = new LocationsTableModel(new ArrayList<ClientSSLCertificateEntry>(rows));
        // The editor works on the checkable wrapper, while getModel returns the inner rows model.
        this.editor = new SettingsTableEditor<ClientSSLCertificateEntry>(new CheckableTableModel<ClientSSLCertificateEntry>(model));
    }

    public EditableTableModel<ClientSSLCertificateEntry> getModel() {
        return model;
    }

    public JTable getTable() {
        return editor.getTable();
    }

    public void setTitle(String title) {
        editor.setTitle(title);
    }

    public void setHeight(int height) {
        editor.setHeight(height);
    }

    /**
     * The component the edit dialog is shown over; by default the container the table is added to.
     */
    public void setParentComponent(Component parentComponent) {
        this.parentComponent = parentComponent;
    }

    public void addTo(Container container) {
        addTo(container, null);
    }

    public void addTo(Container container, String constraints) {
        // The parent is read now and passed into the new form, so a later setParentComponent does
        // not reach a form that is already installed.
        editor.setAddHandler(new LocationFormPanel(parentComponent != null ? parentComponent : container));
        editor.addTo(container, constraints);
    }

    private final class LocationsTableModel extends AbstractRowsTableModel<ClientSSLCertificateEntry> {
        LocationsTableModel(List<ClientSSLCertificateEntry> rows) {
            super(rows);
        }

        public ClientSSLCertificateEntry newRow() {
            return new DefaultLocationMatch(new Location());
        }

        /**
         * Rebuilt on every call from the two flags. With both false it is Host, Port. With both
         * true it is Protocol, Host, Port, Path, Query.
         */
        private String[] columns() {
            List<String> names = new ArrayList<String>();
            if (showProtocol) {
                names.add("Protocol");
            }
            names.add("Host");
            names.add("Port");
            if (showPathAndQuery) {
                names.add("Path");
                names.add("Query");
            }
            return names.toArray(new String[0]);
        }

        public int getColumnCount() {
            return columns().length;
        }

        public String getColumnName(int column) {
            return columns()[column];
        }

        /**
         * Matches the column by name, not position, so one index means different fields depending
         * on the flags. Column 0 is Protocol when showProtocol is true and Host otherwise.
         */
        public Object getValueAt(int row, int column) {
            Location location = getRowAt(row).getLocation();
            // A row without a location gives null in every column.
            if (location == null) {
                return null;
            }
            String name = columns()[column];
            if (name.equals("Protocol")) {
                return location.getProtocol();
            } else if (name.equals("Host")) {
                return location.getHost();
            } else if (name.equals("Port")) {
                return location.getPort();
            } else if (name.equals("Path")) {
                return location.getPath();
            } else {
                // Any other name is Query, the only column left.
                return location.getQuery();
            }
        }
    }

    /**
     * Edits one row's location; an edited row is always enabled (see SettingsChangeListener).
     */
    private final class LocationFormPanel extends AbstractSettingsFormPanel<ClientSSLCertificateEntry> {
        private final HostEditor hostEditor;
        /**
         * The row being edited, set by setValue and replaced by save.
         */
        private ClientSSLCertificateEntry value;

        LocationFormPanel(Component parent) {
            super("Edit Location", parent);
            // Built with the same two flags as the table's columns.
            hostEditor = new HostEditor(null, showPathAndQuery, showProtocol);
            add(hostEditor.getPanel());
        }

        public ClientSSLCertificateEntry getValue() {
            return value;
        }

        public void setValue(ClientSSLCertificateEntry value) {
            this.value = value;
            // A null row or a null location edits a fresh Location, so the host editor always
            // receives a location.
            hostEditor.setLocation(value != null && value.getLocation() != null ? value.getLocation() : new Location());
        }

        /**
         * The edited row becomes a new location match with the entered location.
         */
        public boolean save() {
            // The row is replaced by a new match object rather than changed in place, so the entry
            // passed to setValue is left as it was. save always returns true.
            value = new DefaultLocationMatch(hostEditor.getLocation());
            return true;
        }
    }
}
