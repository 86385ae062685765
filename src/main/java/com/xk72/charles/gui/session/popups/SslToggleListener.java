/*
 * Flips SSL proxying for one location in the SSL proxying support on each click. It then relabels
 * two menu items: the status line, and the toggle, which offers the opposite of the new state.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.ssl.SslProxyingSupport;
import com.xk72.net.Location;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Switches SSL proxying for the location on or off and relabels the status and toggle items.
 */
final class SslToggleListener implements ActionListener {

    private AbstractModelNodePopupMenu menu;

    private SslProxyingSupport sps;

    private Location location;

    private JMenuItem toggle;

    private JMenuItem status;

    SslToggleListener(AbstractModelNodePopupMenu menu, SslProxyingSupport sps, Location location, JMenuItem toggle, JMenuItem status) {
        this.menu = menu;
        this.sps = sps;
        this.location = location;
        this.toggle = toggle;
        this.status = status;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (sps.isSelectedLocation(location)) {
            sps.deselectLocation(location);
        } else {
            sps.selectLocation(location);
        }
        // The state is read back after the change rather than inverted locally. The labels
        // therefore show what the support holds; for example, after selectLocation they read
        // Enabled and Disable SSL Proxying.
        boolean enabled = sps.isSelectedLocation(location);
        status.setText(enabled ? "SSL Proxying: Enabled" : "SSL Proxying: Disabled");
        toggle.setText(enabled ? "Disable SSL Proxying" : "Enable SSL Proxying");
    }
}
