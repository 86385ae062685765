/*
 * Settings panel for the access control list: a one-column editable table of IP ranges plus a
 * checkbox for prompting on unauthorized connections. setPanelConfiguration loads the warn flag
 * and the configuration's ranges into the table model. getPanelConfiguration writes them back,
 * passing the table's own row list to setIpRanges. After an update the proxy manager is asked to
 * refresh its access control.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.lib.IPRange;
import com.xk72.charles.gui.lib.EditableTableModel;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.table.AbstractTableModel;

public class ACLSettingsPanel extends AbstractImportExportSettingsPanel<AccessControlConfiguration> {
    class ACLTableModel extends AbstractTableModel implements EditableTableModel<IPRange> {
        /**
         * Backs every row operation. getRows hands out this same list, not a copy.
         */
        private List<IPRange> rows;

        ACLTableModel() {
            super();
            this.rows = new ArrayList<>();
        }

        @Override
        public String getColumnName(int column) {
            switch(column) {
                case 0: {
                    return "IP Address";
                }
                default: {
                    return "?";
                }
            }
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Column -1 is a hidden column that yields the whole IPRange rather than
            // its range string.
            return column == -1 ? IPRange.class : String.class;
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            return this.rows.size();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Every cell can be edited, and isRemovable likewise allows deleting any row.
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Column 0 shows the range text. Column -1 gives the IPRange object itself, for
            // callers that need the whole entry.
            switch(column) {
                case 0: {
                    return this.rows.get(row).getRange();
                }
                case -1: {
                    return this.rows.get(row);
                }
                default: {
                    return null;
                }
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // A row index at or past the end inserts a new IPRange parsed from the edited string.
            // Otherwise the existing entry's range text is changed in place. No table event is
            // fired here.
            if(row >= this.rows.size()) {
                this.rows.add(row, new IPRange(((String)value)));
            }
            else {
                this.rows.get(row).setRange(((String)value));
            }
        }

        public void setRows(List<IPRange> ranges) {
            this.rows.clear();
            this.rows.addAll(ranges);
            this.fireTableDataChanged();
        }

        public List<IPRange> getRows() {
            return this.rows;
        }

        /**
         * A new range is empty; the editor starts editing its cell once it is added.
         */
        public IPRange newRow() {
            return new IPRange();
        }

        public int addRow(IPRange range) {
            this.rows.add(range);
            // The new row is always appended, and its index, size-1, is both announced and
            // returned.
            this.fireTableRowsInserted(this.rows.size() - 1, this.rows.size() - 1);
            return this.rows.size() - 1;
        }

        public IPRange getRowAt(int row) {
            return this.rows.get(row);
        }

        public void setRowAt(int row, IPRange range) {
            this.rows.set(row, range);
            this.fireTableRowsUpdated(row, row);
        }

        public boolean isRemovable(int row) {
            return true;
        }

        /**
         * Removes from the highest index down so the lower indices stay valid.
         */
        public void removeRows(int[] viewRows, int[] rows) {
            // This sorts the caller's array in place. For rows {3,1} it removes index 3, then
            // index 1.
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                this.rows.remove(rows[i]);
            }
            this.fireTableDataChanged();
        }

        /**
         * Moves each row by dir, stopping at the ends of the list, and returns the new indices.
         */
        public int[] moveRows(int[] rows, int dir) {
            Arrays.sort(rows);
            // Moving up (dir<0) handles the lowest rows first and moving down handles the highest
            // first, so rows already moved don't shift the ones still waiting. The target is
            // clamped to the list. The first row that cannot move stops the loop, so the rows
            // after it stay put as well; a dir of 0 also stops right away. Example with 5 rows:
            // rows {1,3}, dir -1 moves 1 to 0 and then 3 to 2, returning {0,2}. Rows {0,2}, dir -1
            // stops at once.
            for (int i = dir < 0 ? 0 : rows.length - 1; i >= 0 && i < rows.length; i -= Integer.signum(dir)) {
                final int to = Math.max(0, Math.min(rows[i] + dir, this.rows.size() - 1));
                if (to == rows[i]) {
                    break;
                }
                this.rows.add(to, this.rows.remove(rows[i]));
                rows[i] = to;
            }
            this.fireTableDataChanged();
            return rows;
        }
    }

    private final JCheckBox warn;
    private final ACLTableModel aclTableModel = new ACLTableModel();

    public ACLSettingsPanel() {
        super("Access Control");
        // The editor works directly on aclTableModel, so edits change the same list that
        // getPanelConfiguration later saves.
        SettingsTableEditor tableEditor = new SettingsTableEditor<>(this.aclTableModel);
        tableEditor.setInsertIndex(0);
        tableEditor.getTable().setShowGrid(true);
        tableEditor.setTitle("This access control list determines who can use this Charles instance. The localhost (this machine) is always included. The default access control list is empty, meaning that no one can use Charles except from this computer.\n\nIf you would like to enable other machines to connect to this Charles instance enter IP addresses below, eg. 192.168.2.35 or fe80::7751:8349:cfe2:d2cc. You can also specify subnets, eg. 192.168.2.0/24 or fc00::/64.To allow anyone to access Charles enter 0.0.0.0/0 for IPv4 connections and ::/0 for IPv6.");
        tableEditor.addTo(this);
        this.warn = new JCheckBox("Prompt to allow unauthorized connections");
        this.add(this.warn);
    }

    @Override
    protected AccessControlConfiguration getConfiguration() {
        return super.ctx.getConfiguration().getAccessControlConfiguration();
    }

    @Override
    protected AccessControlConfiguration newConfiguration() {
        return new AccessControlConfiguration();
    }

    @Override
    protected void getPanelConfiguration(AccessControlConfiguration configuration) {
        configuration.setWarn(this.warn.isSelected());
        configuration.setIpRanges(this.aclTableModel.getRows());
    }

    @Override
    protected void setPanelConfiguration(AccessControlConfiguration configuration) {
        this.warn.setSelected(configuration.isWarn());
        this.aclTableModel.setRows(CollectionUtil.copyList(configuration.getIpRanges()));
    }

    @Override
    protected void configurationUpdated() {
        // Called after the configuration changes, so the running proxy applies the new ranges and
        // warn flag.
        super.ctx.getProxyManager().refreshAccessControl();
    }
}
