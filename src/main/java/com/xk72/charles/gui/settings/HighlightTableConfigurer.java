/*
 * Sizes the highlight table's columns: TableUtils grows columns 0, 1 and 2 with an extra argument
 * of 5, then column 3 takes whatever width remains.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableConfigurer;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

final class HighlightTableConfigurer implements TableConfigurer
{
    private HighlightSettingsPanel panel;

    HighlightTableConfigurer(HighlightSettingsPanel panel)
    {
    }

    @Override
    public final void configure(JTable table)
    {
        TableUtils.growColumns(table, new int[]{ 0, 1, 2 }, 5);
        TableUtils.fillRemainingWidth(table, 3);
    }
}
