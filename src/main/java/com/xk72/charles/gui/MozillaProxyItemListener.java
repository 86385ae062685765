/*
 * Toggles the proxy setting managed by MozillaProxySettings from a checkbox menu item: it enables
 * the setting when it is off, showing an error if enabling fails, and disables it when it is on.
 * The item's check is then reset from the actual setting rather than from the click.
 */
package com.xk72.charles.gui;

import com.proxy.charles.ProxyIntegration;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MozillaProxyItemListener implements ItemListener {
  private CheckboxMenuItem menuItem;

  MozillaProxyItemListener(CheckboxMenuItem menuItem) {
    this.menuItem = menuItem;
  }

  @Override
  public final void itemStateChanged(ItemEvent evt) {
    if (!MozillaProxySettings.isEnabled()) {
      if (!ProxyIntegration.enableFirefoxProxy(true)) {
        ProxyMenu.showInactiveProxyServersError();
      }
    } else {
      MozillaProxySettings.disable();
    }
    menuItem.setState(MozillaProxySettings.isEnabled());
  }
}
