/*
 * Each time the action fires, the breakpoints tool is flipped between active and inactive: it
 * reads isActive and passes the opposite value to activate.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BreakpointsToggleListener implements ActionListener {

    private IBreakpointsTool tool;
    private ProxyMenu proxyMenu;

    BreakpointsToggleListener(ProxyMenu proxyMenu, IBreakpointsTool tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent ev) {
        tool.activate(!tool.isActive());
    }

}
