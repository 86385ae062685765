/*
 * Adjusts column widths of a JTable: columns 1 and 3 are grown through TableUtils.growColumns with
 * argument 5, and column 2 fills the remaining width.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.TableConfigurer;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

final class ReverseProxiesTableStyler implements TableConfigurer {
    private ReverseProxiesTool tool;
    private ReverseProxiesTool$MySettingsPanel panel;

    ReverseProxiesTableStyler(ReverseProxiesTool$MySettingsPanel panel, ReverseProxiesTool tool) {
    }

    @Override
    public final void configure(JTable table) {
        TableUtils.growColumns(table, new int[]{1, 3}, 5);
        TableUtils.fillRemainingWidth(table, 2);
    }
}
