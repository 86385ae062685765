/*
 * Sizes the port-forwarding settings table: columns 1, 2, 3 and 5 are passed for growing, and
 * column 4 is passed to fillRemainingWidth.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.TableConfigurer;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

final class PortForwardingTableConfigurer implements TableConfigurer {
    private PortForwardingTool tool;
    private PortForwardingTool$MySettingsPanel panel;

    PortForwardingTableConfigurer(PortForwardingTool$MySettingsPanel panel, PortForwardingTool tool) {
    }

    @Override
    public final void configure(JTable table) {
        TableUtils.growColumns(table, new int[]{1, 2, 3, 5}, 5);
        // Called after growColumns, so it runs against the sizes that call has just set.
        TableUtils.fillRemainingWidth(table, 4);
    }
}
