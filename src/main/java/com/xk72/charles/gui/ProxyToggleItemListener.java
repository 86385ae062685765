/*
 * Toggles proxy throttling from a checkbox menu item, then sets the item's check mark to the
 * manager's resulting state.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ProxyToggleItemListener implements ItemListener {

    private CharlesContext context;
    private CheckboxMenuItem item;

    ProxyToggleItemListener(CharlesContext context, CheckboxMenuItem item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        // Flips the manager's current setting without reading the event's state; the next line
        // reads the result back so the item matches the manager.
        context.getProxyManager().setThrottlingEnabled(!context.getProxyManager().isThrottlingEnabled());
        item.setState(context.getProxyManager().isThrottlingEnabled());
    }

}
