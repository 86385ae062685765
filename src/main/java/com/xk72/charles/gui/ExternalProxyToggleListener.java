/*
 * Toggles the external proxy setting from a menu checkbox and applies it at once.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ExternalProxyConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ExternalProxyToggleListener implements ItemListener {

  private ExternalProxyConfiguration proxyConfiguration;

  ExternalProxyToggleListener(ExternalProxyConfiguration proxyConfiguration) {
    this.proxyConfiguration = proxyConfiguration;
  }

  @Override
  public final void itemStateChanged(ItemEvent e) {
    // Flips the stored flag whatever the event says, so each event inverts it once.
    proxyConfiguration.setEnabled(!proxyConfiguration.isEnabled());
    CharlesContext ctx = CharlesContext.getInstance();
    // The flag alone changes nothing in use; applyExternalProxy makes the proxy manager pick it
    // up.
    ctx.getProxyManager().applyExternalProxy();
  }
}
