/*
 * Keeps a button's enabled state in step with a table: each time the table model reports a change,
 * the button is enabled only when the panel's static check finds a removable selection in that
 * table.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class ButtonEnablingTableListener
        implements TableModelListener
{
    private JButton button;
    private JTable table;
    private ServerSSLCertificatesSettingsPanel panel;

    ButtonEnablingTableListener(ServerSSLCertificatesSettingsPanel panel, JButton button, JTable table)
    {
        this.button = button;
        this.table = table;
    }

    @Override
    public final void tableChanged(TableModelEvent e)
    {
        this.button.setEnabled(ServerSSLCertificatesSettingsPanel.hasRemovableSelection(this.table));
    }
}
