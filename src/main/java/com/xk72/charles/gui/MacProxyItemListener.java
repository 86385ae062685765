/*
 * Toggles the macOS system proxy from a tray checkbox. The direction comes from the manager's
 * current state, not from the event.
 */
package com.xk72.charles.gui;

import com.proxy.charles.ProxyIntegration;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.gui.menus.ProxyMenu;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MacProxyItemListener implements ItemListener {
  private CheckboxMenuItem item;

  MacProxyItemListener(CheckboxMenuItem item) {
    this.item = item;
  }

  public final void itemStateChanged(ItemEvent e) {
    if (!MacOSManager.getInstance().isEnabled()) {
      // If enabling fails, the inactive proxy servers error is shown.
      if (!ProxyIntegration.enableMacOSProxy())
        ProxyMenu.showInactiveProxyServersError();
    }
    else {
      MacOSManager.getInstance().disable();
    }

    // Resyncs the tick with the real state, so a failed enable leaves the checkbox cleared.
    item.setState(MacOSManager.getInstance().isEnabled());
  }
}
