/*
 * Responds when the protocol table selection settles. It skips intermediate adjusting events and
 * empty selections (-1). Otherwise it selects the chosen protocol first, then refreshes the form,
 * so the form shows that protocol's settings.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class ProtocolSelectionListener implements ListSelectionListener {
    private ExternalProxySettingsPanel panel;

    ProtocolSelectionListener(ExternalProxySettingsPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public final void valueChanged(ListSelectionEvent event) {
        if(event.getValueIsAdjusting()) {
            return;
        }

        int selectedRow = this.panel.protocolsTable.getSelectedRow();
        if(selectedRow == -1) {
            return;
        }

        this.panel.selectProtocol(selectedRow);
        this.panel.updateForm();
    }
}
