/*
 * Turns throttling on in the proxy manager when the item becomes selected, skipping the call if
 * throttling is already on. Any other state change turns throttling off unconditionally.
 */
package com.xk72.charles.gui;

import com.proxy.charles.ProxyManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ThrottleItemListener implements ItemListener {
  private ProxyManager config;
  private ToolbarHost owner;

  ThrottleItemListener(ToolbarHost toolbar, ProxyManager config) {
    this.config = config;
  }

  @Override
  public final void itemStateChanged(ItemEvent e) {
    if (e.getStateChange() == ItemEvent.SELECTED) {
      if (!config.isThrottlingEnabled()) {
        config.setThrottlingEnabled(true);
      }
    } else {
      config.setThrottlingEnabled(false);
    }
  }
}
