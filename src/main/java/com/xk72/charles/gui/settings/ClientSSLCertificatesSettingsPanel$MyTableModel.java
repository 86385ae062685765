/*
 * Table model over row copies of the configured client certificates, with a host column and a
 * certificate name column. setCertificates copies each entry's certificate, location and enabled
 * flag into a new row object and leaves actualCert unset. That unset actualCert later tells the
 * settings save which certificates were imported in this session.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ClientSSLCertificatesConfiguration$ClientSSLCertificate;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;

import java.util.ArrayList;
import java.util.List;

class ClientSSLCertificatesSettingsPanel$MyTableModel extends AbstractRowsTableModel<ClientSSLCertificatesSettingsPanel$ClientCertificate> {
    public void setCertificates(List<ClientSSLCertificatesConfiguration$ClientSSLCertificate> certificates) {
        List<ClientSSLCertificatesSettingsPanel$ClientCertificate> cs = new ArrayList<ClientSSLCertificatesSettingsPanel$ClientCertificate>(certificates.size());
        for (ClientSSLCertificatesConfiguration$ClientSSLCertificate ksv : certificates) {
            ClientSSLCertificatesSettingsPanel$ClientCertificate k = new ClientSSLCertificatesSettingsPanel$ClientCertificate();
            k.setCertificate(ksv.getCertificate());
            k.setLocation(ksv.getLocation());
            k.setEnabled(ksv.isEnabled());
            cs.add(k);
        }
        setRows(cs);
    }

    public int getColumnCount() {
        return 2;
    }

    public Object getValueAt(int row, int col) {
        // Column 0 shows the location and column 1 the certificate name; a missing certificate or
        // any other column index gives null.
        ClientSSLCertificatesConfiguration$ClientSSLCertificate  ksv = rows.get(row);
        switch(col) {
            case 0: return ksv.getLocation();
            case 1:
                if (ksv.getCertificate() != null) {
                    return ksv.getCertificate().getName();
                } else {
                    return null;
                }
        }
        return null;
    }

    public Class<?> getColumnClass(int col) {
        switch(col) {
            case 0: return String.class;
            // Both columns report String so the custom String renderer installed by the settings
            // panel draws every cell.
            case 1: return String.class;
        }
        return null;
    }

    public String getColumnName(int col) {
        switch(col) {
            case 0: return "Host";
            case 1: return "Certificate";
        }
        return null;
    }

    /**
     * Supplies a new, unfilled row object.
     */
    public ClientSSLCertificatesSettingsPanel$ClientCertificate newRow() {
        return new ClientSSLCertificatesSettingsPanel$ClientCertificate();
    }
}
