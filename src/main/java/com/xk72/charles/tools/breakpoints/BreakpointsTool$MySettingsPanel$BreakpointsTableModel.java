/*
 * Presents breakpoint rules as an eight-column table: columns 0 to 4 show parts of the rule's
 * location, column 5 the breakpoint's scheme, and columns 6 and 7 check boxes for pausing requests
 * and responses. Column names and classes come from two arrays indexed by the column constants,
 * and new rows start with no location.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.net.Location;

/**
 * Rows of the breakpoints table: the location, the method it is limited to, and whether requests
 * and responses pause.
 */
class BreakpointsTool$MySettingsPanel$BreakpointsTableModel
        extends AbstractRowsTableModel<BreakpointsTool$BreakpointsConfiguration$Breakpoint> {
    private static final int PROTOCOL_COLUMN = 0;
    private static final int HOST_COLUMN = 1;
    private static final int PORT_COLUMN = 2;
    private static final int PATH_COLUMN = 3;
    private static final int QUERY_COLUMN = 4;
    private static final int METHOD_COLUMN = 5;
    private static final int REQUEST_COLUMN = 6;
    private static final int RESPONSE_COLUMN = 7;

    /**
     * Both arrays are indexed by the column constants above, so they must keep the same length and
     * order; getColumnCount uses this array's length, 8.
     */
    private final String[] COL_NAMES = new String[] {
        "Protocol", "Host", "Port", "Path", "Query", "Method", "Request", "Response"
    };
    /**
     * Boolean for the last two columns lets a JTable draw them as check boxes.
     */
    private final Class<?>[] COL_CLASSES = new Class[] {
        String.class, String.class, String.class, String.class, String.class, String.class, Boolean.class, Boolean.class
    };

    final BreakpointsTool$MySettingsPanel settingsPanel;

    BreakpointsTool$MySettingsPanel$BreakpointsTableModel(BreakpointsTool$MySettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public int getColumnCount() {
        return COL_NAMES.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        BreakpointsTool$BreakpointsConfiguration$Breakpoint breakpoint = rows.get(rowIndex);
        Location location = breakpoint.getLocation();
        // Columns 5 to 7 are read from the breakpoint itself, so they still show when the location
        // is null.
        switch (columnIndex) {
            case METHOD_COLUMN:
                return breakpoint.getScheme();
            case REQUEST_COLUMN:
                return breakpoint.isRequest();
            case RESPONSE_COLUMN:
                return breakpoint.isResponse();
            default:
                break;
        }
        // A row without a location, such as one from newRow, shows empty cells in columns 0 to 4
        // while its two check boxes read true.
        if (location == null) {
            return null;
        }
        switch (columnIndex) {
            case PROTOCOL_COLUMN:
                return location.getProtocol();
            case HOST_COLUMN:
                return location.getHost();
            case PORT_COLUMN:
                return location.getPort();
            case PATH_COLUMN:
                return location.getPath();
            case QUERY_COLUMN:
                return location.getQuery();
            default:
                return null;
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return COL_CLASSES[columnIndex];
    }

    @Override
    public String getColumnName(int columnIndex) {
        return COL_NAMES[columnIndex];
    }

    @Override
    public BreakpointsTool$BreakpointsConfiguration$Breakpoint newRow() {
        // New rules pause both requests and responses.
        return new BreakpointsTool$BreakpointsConfiguration$Breakpoint((Location) null, null, true, true);
    }
}
