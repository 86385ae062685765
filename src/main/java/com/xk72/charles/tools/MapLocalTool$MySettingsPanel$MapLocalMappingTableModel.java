/*
 * Table model behind the Map Local mapping list. Each row is one mapping: column 0 shows its
 * source and column 1 its destination, and newRow adds an empty mapping.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

/**
 * Two column table of Map Local mappings: the location and the local file or directory.
 */
class MapLocalTool$MySettingsPanel$MapLocalMappingTableModel extends AbstractRowsTableModel<MapLocalTool$MapLocalConfiguration$MapLocalMapping> {
    final MapLocalTool$MySettingsPanel settingsPanel;

    MapLocalTool$MySettingsPanel$MapLocalMappingTableModel(MapLocalTool$MySettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping = rows.get(rowIndex);
        // Any column index other than 0 gets the destination, so the model relies on
        // getColumnCount returning 2.
        return columnIndex == 0 ? mapping.getSource() : mapping.getDest();
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? "Map From" : "Map To";
    }

    @Override
    public MapLocalTool$MapLocalConfiguration$MapLocalMapping newRow() {
        return new MapLocalTool$MapLocalConfiguration$MapLocalMapping();
    }
}
