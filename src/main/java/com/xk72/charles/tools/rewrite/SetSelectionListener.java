package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.SettingsTableEditor;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows the editor of the selected set on the right of the settings, or an empty panel when no
 * single set is selected.
 */
final class SetSelectionListener implements ListSelectionListener {
    private final RewriteTool.MySettingsPanel panel;
    private final SettingsTableEditor<RewriteSet> setsTable;

    SetSelectionListener(RewriteTool.MySettingsPanel panel, RewriteTool tool, SettingsTableEditor<RewriteSet> setsTable) {
        this.panel = panel;
        this.setsTable = setsTable;
    }

    @Override
    public final void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }
        int[] selected = setsTable.getTable().getSelectedRows();
        if (selected.length == 1) {
            int row = setsTable.getTable().convertRowIndexToModel(selected[0]);
            panel.setRightPanel(new RewriteSetPanel(setsTable.getModel().getRowAt(row)));
        } else {
            panel.setRightPanel(new JPanel(FormUtils.createLayout()));
        }
    }
}
