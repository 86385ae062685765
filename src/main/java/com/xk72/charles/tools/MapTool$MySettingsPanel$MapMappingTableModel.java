/*
 * Table model behind the Map Remote mapping list. Column 0 shows a mapping's source location and
 * column 1 its destination, each as text.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.net.Location;

/**
 * Two column table of Map Remote mappings: the source location and the destination.
 */
class MapTool$MySettingsPanel$MapMappingTableModel extends AbstractRowsTableModel<MapTool$MapConfiguration$MapMapping> {
    final MapTool$MySettingsPanel settingsPanel;

    MapTool$MySettingsPanel$MapMappingTableModel(MapTool$MySettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        MapTool$MapConfiguration$MapMapping mapping = rows.get(rowIndex);
        // Every column but 0 reads the destination, the same split getColumnName uses for its
        // headers.
        Location location = columnIndex == 0 ? mapping.getSourceLocation() : mapping.getDestLocation();
        // A missing location gives a null cell rather than calling toString on null.
        return location != null ? location.toString() : null;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? "Map From" : "Map To";
    }

    @Override
    public MapTool$MapConfiguration$MapMapping newRow() {
        return new MapTool$MapConfiguration$MapMapping();
    }
}
