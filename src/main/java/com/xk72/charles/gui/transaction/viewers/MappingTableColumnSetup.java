/*
 * Sizes the columns of the viewer mapping settings table when the table editor asks. It hands
 * column indices 1, 2 and 3 to TableUtils.growColumns, with the value 5.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.TableConfigurer;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

final class MappingTableColumnSetup implements TableConfigurer {

    private TransactionViewerContentTypeManager$SettingsPanel panel;

    MappingTableColumnSetup(TransactionViewerContentTypeManager$SettingsPanel panel) {
    }

    @Override
    public final void configure(JTable table) {
      TableUtils.growColumns(table, new int[]{1, 2, 3}, 5);
    }
}
