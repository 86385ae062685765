/*
 * Adds the menu's hosts to the focused hosts in the configuration when the Focus item is selected,
 * and removes them when it is deselected. It then passes the updated set to the menu's focus
 * manager and saves the configuration.
 */
package com.xk72.charles.gui.session.popups;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.Host;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Adds the hosts to the focused hosts or removes them as the Focus item is toggled, then tells the
 * focus manager so the views refresh.
 */
final class FocusItemListener implements ItemListener {

    private AbstractModelNodePopupMenu menu;

    private Host[] hosts;

    FocusItemListener(AbstractModelNodePopupMenu menu, Host[] hosts) {
        this.menu = menu;
        this.hosts = hosts;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        CharlesContext ctx = CharlesContext.getInstance();
        LocationPatternConfiguration focusHosts = ctx.getConfiguration().getFocusConfiguration().getHosts();
        for (Host host : hosts) {
            DefaultLocationMatch match = new DefaultLocationMatch(host.toLocation());
            if (event.getStateChange() == ItemEvent.SELECTED) {
                // The check keeps an already focused host from being added a second time.
                if (!focusHosts.containsMatch(match)) {
                    focusHosts.addMatch(match);
                }
            } else {
                // Each call to remove takes out one equal pattern, so looping until it returns
                // false clears every duplicate of the match.
                while (focusHosts.getLocationPatterns().remove(match)) {
                }
            }
        }
        // The focus manager is told only once, after every host has been changed.
        menu.focusManager.setHosts(focusHosts);
        ctx.saveConfig();
    }
}
