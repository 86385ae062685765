/*
 * Each activation of the tool sets the menu item's text to offer disabling, and each deactivation
 * sets it to offer enabling. The tool passed in is not consulted.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import javax.swing.JMenuItem;

/**
 * Keeps the breakpoints item's label naming what the next choice will do.
 */
final class BreakpointsToolListener implements ToolListener {
    private ProxyMenu proxyMenu;
    private JMenuItem menuItem;

    BreakpointsToolListener(ProxyMenu proxyMenu, JMenuItem menuItem) {
        this.proxyMenu = proxyMenu;
        this.menuItem = menuItem;
    }

    @Override
    public final void toolActivated(CharlesTool tool) {
        // The label gives the opposite of the new state, because the item toggles the tool.
        menuItem.setText("Disable Breakpoints");
    }

    @Override
    public final void toolDeactivated(CharlesTool tool) {
        menuItem.setText("Enable Breakpoints");
    }
}
