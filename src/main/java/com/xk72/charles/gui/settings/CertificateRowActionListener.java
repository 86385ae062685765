/*
 * Handles an action on a certificate table. It takes the selected row, maps it from view to model
 * order, reads column -1 to get the whole CertificateInfo, and hands it to the
 * CertificateSelectedListener. Nothing happens when no row is selected.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.transaction.general.CertificateInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;

final class CertificateRowActionListener implements ActionListener {
    private JTable table;
    private ImportCertificateHelper.CertificateSelectedListener listener;

    CertificateRowActionListener(JTable table, ImportCertificateHelper.CertificateSelectedListener listener) {
        super();
        this.table = table;
        this.listener = listener;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        int selectedRow = this.table.getSelectedRow();
        if(selectedRow >= 0) {
            // The model index is needed because a sorted or filtered view can put a different
            // certificate on the same view row.
            Object value = this.table.getModel().getValueAt(this.table.convertRowIndexToModel(selectedRow), -1);
            this.listener.certificateSelected(((CertificateInfo)value));
        }
    }
}
