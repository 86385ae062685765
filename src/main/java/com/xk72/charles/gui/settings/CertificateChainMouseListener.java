/*
 * Opens a popup showing a certificate chain when a table row is double-clicked. mousePressed
 * filters for repeated clicks, getCertificateRow maps the clicked view row to the model's
 * CertificateInfo, and showCertificates puts a chain panel inside a dialog-layout panel and pops
 * it up at the click point over the table.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PopupHelper;
import com.xk72.charles.gui.transaction.general.CertificateInfo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JTable;

final class CertificateChainMouseListener extends MouseAdapter
{
    private JTable table;

    CertificateChainMouseListener(JTable table)
    {
        this.table = table;
    }

    @Override
    public final void mousePressed(MouseEvent e)
    {
        // Any click count above one passes, so double and triple clicks both open the popup;
        // single presses do nothing.
        if(e.getClickCount() > 1)
        {
            CertificateInfo row = getCertificateRow(e);
            if(row != null)
            {
                showCertificates(row, e);
            }
        }
    }

    private void showCertificates(CertificateInfo row, MouseEvent e)
    {
        JPanel panel = new JPanel();
        panel.setLayout(FormUtils.createDialogLayout());
        CertificateChainPanel certificateChainPanel = new CertificateChainPanel().setCertificates(row.getChain());
        panel.add(certificateChainPanel);
        PopupHelper.showPopup(panel, table, e.getPoint());
    }

    private CertificateInfo getCertificateRow(MouseEvent e)
    {
        // rowAtPoint gives -1 when the click lands below the last row, which leaves cert null so
        // no popup is shown.
        int row = table.rowAtPoint(e.getPoint());
        CertificateInfo cert = null;
        if(row >= 0)
        {
            // The view index is converted because sorting or filtering can make view and model
            // order differ; the cast relies on the model returning the row's CertificateInfo when
            // asked for column -1.
            cert = (CertificateInfo) table.getModel().getValueAt(table.convertRowIndexToModel(row), -1);
        }
        return cert;
    }
}
