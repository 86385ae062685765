/*
 * Sizes the map-local settings table by letting columns 1 and 2 grow.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.TableConfigurer;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

final class MapLocalTableConfigurer implements TableConfigurer {
    private MapLocalTool tool;
    private MapLocalTool$MySettingsPanel panel;

    MapLocalTableConfigurer(MapLocalTool$MySettingsPanel panel, MapLocalTool tool) {
    }

    @Override
    public final void configure(JTable table) {
        // Only columns 1 and 2 are passed for growing; 5 goes through to growColumns as its third
        // argument.
        TableUtils.growColumns(table, new int[]{1, 2}, 5);
    }
}
