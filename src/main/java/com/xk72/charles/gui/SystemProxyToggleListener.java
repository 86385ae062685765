/*
 * Toggles the Windows system proxy from a checkbox menu item.
 */
package com.xk72.charles.gui;

import com.proxy.charles.ProxyIntegration;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.win32.Win32ProxyManager;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SystemProxyToggleListener implements ItemListener {

  private CheckboxMenuItem menuItem;

  SystemProxyToggleListener(CheckboxMenuItem menuItem) {
    this.menuItem = menuItem;
  }

  @Override
  public final void itemStateChanged(ItemEvent e) {
     // The decision uses the live proxy state, not the event, so the checkbox cannot drift from
     // reality.
     if (!Win32ProxyManager.isEnabled()) {
       if (!ProxyIntegration.enableWindowsProxy()) {
         // Enabling failed, so the user is told and the proxy stays off.
         ProxyMenu.showInactiveProxyServersError();
       }
     } else {
       Win32ProxyManager.disableProxy();
     }
     // Re-read after the change so a failed enable leaves the box unchecked.
     menuItem.setState(Win32ProxyManager.isEnabled());
  }
}
