/*
 * Table model that shows reverse proxy rows in three read-only columns: local port, remote host
 * and remote port. It also builds prefilled rows for new entries.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

class ReverseProxiesTool$MySettingsPanel$ReverseProxyTableModel extends AbstractRowsTableModel<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> {
    final ReverseProxiesTool$MySettingsPanel settingsPanel;

    ReverseProxiesTool$MySettingsPanel$ReverseProxyTableModel(ReverseProxiesTool$MySettingsPanel settingsPanel) {
        this.settingsPanel = settingsPanel;
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy reverseProxy = rows.get(rowIndex);
        switch (columnIndex) {
        case 0:
            // This returns the raw Integer, so a row without a source port shows an empty cell.
            return reverseProxy.getSourcePort();
        case 1:
            return reverseProxy.getDestHost();
        case 2:
            // A null destination port is shown as 80 through the fallback in the entry, so the
            // cell differs from the stored null.
            return reverseProxy.getDestPortOrDefault();
        }
        // Column indexes outside 0 to 2 yield null, here and in the two methods below.
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
        case 0:
            return Integer.class;
        case 1:
            return String.class;
        case 2:
            return Integer.class;
        }
        return null;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
        case 0:
            return "Local Port";
        case 1:
            return "Remote Host";
        case 2:
            return "Remote Port";
        }
        return null;
    }

    @Override
    public ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy newRow() {
        // A new row gets a port that is free right now and a destination port of 80. The host
        // stays null until it is edited.
        ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy reverseProxy = new ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy();
        reverseProxy.setAvailableSourcePort();
        reverseProxy.setDefaultDestPort();
        return reverseProxy;
    }
}
