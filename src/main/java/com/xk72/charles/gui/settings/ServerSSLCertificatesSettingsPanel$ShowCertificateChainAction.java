/*
 * A popup-menu action that asks the mouse handler to show the chain of one certificate. It stores
 * the certificate and the mouse event that opened the menu, so the handler can use that event
 * later.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;

import com.xk72.charles.gui.transaction.general.CertificateInfo;

class ServerSSLCertificatesSettingsPanel$ShowCertificateChainAction extends AbstractAction {
  final CertificateTableMouseHandler handler;
  final CertificateInfo cert;
  /**
   * This field hides the parameter name used in actionPerformed; the field holds the original
   * mouse event, not the menu's ActionEvent.
   */
  @SuppressWarnings("hiding") final MouseEvent e;

  ServerSSLCertificatesSettingsPanel$ShowCertificateChainAction(CertificateTableMouseHandler handler, String name, CertificateInfo certificate, MouseEvent event) {
    super(name);
    this.handler=handler;
    cert = certificate;
    e = event;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Passes this.e, the stored mouse event, rather than the ActionEvent, so the handler gets the
    // event from the original click on the table.
    handler.showCertificateChain(cert, this.e);
  }
}
