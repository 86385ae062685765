/*
 * Presents the list of port-forwarding entries as a five-column table, one row per entry, reading
 * each cell straight from the entry's getters. The column constants index both the name array and
 * the class array, so those two arrays must keep the same order.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

class PortForwardingTool$MySettingsPanel$PortForwardingTableModel
        extends AbstractRowsTableModel<PortForwardingTool$PortForwardingConfiguration$PortForwarding> {
    private static final int TYPE_COLUMN = 0;
    private static final int START_PORT_COLUMN = 1;
    private static final int END_PORT_COLUMN = 2;
    private static final int REMOTE_HOST_COLUMN = 3;
    private static final int REMOTE_PORT_COLUMN = 4;

    private final String[] COL_NAMES = new String[] {
        "Type", "Start Port", "End Port", "Remote Host", "Remote Port"
    };
    /**
     * Integer columns let the table treat port cells as numbers; a null port, such as an absent
     * end port, comes back from getValueAt as null.
     */
    private final Class<?>[] COL_CLASSES = new Class[] {
        String.class, Integer.class, Integer.class, String.class, Integer.class
    };

    final PortForwardingTool$MySettingsPanel settingsPanel;

    PortForwardingTool$MySettingsPanel$PortForwardingTableModel(PortForwardingTool$MySettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public int getColumnCount() {
        return COL_NAMES.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        PortForwardingTool$PortForwardingConfiguration$PortForwarding pf = rows.get(rowIndex);
        // Cases are matched by constant, not by position, so their order here does not matter; any
        // index outside 0 to 4 yields null.
        switch (columnIndex) {
            case TYPE_COLUMN:
                return pf.getType();
            case START_PORT_COLUMN:
                return pf.getSourcePort();
            case REMOTE_PORT_COLUMN:
                return pf.getDestPort();
            case REMOTE_HOST_COLUMN:
                return pf.getDestHost();
            case END_PORT_COLUMN:
                return pf.getEndPort();
            default:
                return null;
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // There is no range check, so an index of 5 or more throws ArrayIndexOutOfBoundsException.
        return COL_CLASSES[columnIndex];
    }

    @Override
    public String getColumnName(int columnIndex) {
        return COL_NAMES[columnIndex];
    }

    @Override
    public PortForwardingTool$PortForwardingConfiguration$PortForwarding newRow() {
        // A new row starts as an enabled TCP entry with no ports, host or address, following the
        // entry's field defaults.
        return new PortForwardingTool$PortForwardingConfiguration$PortForwarding();
    }
}
