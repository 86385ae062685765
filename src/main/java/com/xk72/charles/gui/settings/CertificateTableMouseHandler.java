/*
 * Opens a popup with a certificate's chain for a row of the certificate table, either from a
 * context menu or on a double click. Both mousePressed and mouseReleased check isPopupTrigger,
 * because Swing platforms differ in which of the two events carries the trigger. The menu item
 * wraps a ShowCertificateChainAction built from this handler, the row's CertificateInfo and the
 * event, and the chain popup is placed at the event's point over the table.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PopupHelper;
import com.xk72.charles.gui.transaction.general.CertificateInfo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

final class CertificateTableMouseHandler extends MouseAdapter {

    CertificateTableMouseHandler(final ServerSSLCertificatesSettingsPanel panel, final JTable table) {
        this.table = table;
    }

    private JTable                               table;
    private ServerSSLCertificatesSettingsPanel   settingsPanel;

    @Override
    public final void mousePressed(final MouseEvent e) {
        // A popup trigger is consumed once the menu is handled. A double click opens the chain
        // only when it lands on a row.
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
            e.consume();
        } else if (e.getClickCount() > 1) {
            final CertificateInfo f = this.getTransactionAt(e);
            if (f != null) {
                showCertificateChain(f, e);
            }
        }
    }

    @Override
    public final void mouseReleased(final MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
            e.consume();
        }
    }

    final void showCertificateChain(final CertificateInfo f, final MouseEvent e) {
        final JPanel panel;
        (panel = new JPanel()).setLayout(FormUtils.createLayout());
        panel.add(new CertificateChainPanel().setCertificates(f.getChain()));
        PopupHelper.showPopup(panel, table, e.getPoint());
    }

    private CertificateInfo getTransactionAt(final MouseEvent e) {
        final int n;
        // rowAtPoint returns -1 below the last row or in an empty table, which gives null. The
        // view row is converted to a model row so that a sorted or filtered table still picks the
        // certificate that was clicked.
        if ((n = table.rowAtPoint(e.getPoint())) >= 0) {
            // column -1 yields the row object itself
            return (CertificateInfo)table.getModel().getValueAt(table.convertRowIndexToModel(n), -1);
        }
        return null;
    }

    private void showPopupMenu(final MouseEvent mouseEvent) {
        final CertificateInfo f;
        // No menu appears when the click is not over a row.
        if ((f = this.getTransactionAt(mouseEvent)) != null) {
            final JPopupMenu jPopupMenu;
            (jPopupMenu = new JPopupMenu()).add(new JMenuItem(new ServerSSLCertificatesSettingsPanel$ShowCertificateChainAction(this, "Show Certificate Chain", f, mouseEvent)));
            jPopupMenu.show(table, mouseEvent.getX(), mouseEvent.getY());
        }
    }
}
