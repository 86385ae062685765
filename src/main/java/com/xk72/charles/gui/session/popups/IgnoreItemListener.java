/*
 * Applies the Ignore checkbox to the recording ignore list. Ticking it adds a match for each
 * location from the menu's getIgnoreKey, and unticking it removes them.
 */
package com.xk72.charles.gui.session.popups;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class IgnoreItemListener implements ItemListener {

    private AbstractModelNodePopupMenu menu;

    IgnoreItemListener(AbstractModelNodePopupMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        // When ticked, a location already covered by the list is left alone. Otherwise the match
        // is first removed while flagged disabled and then added flagged enabled.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            LocationPatternConfiguration patternConfig;
            patternConfig = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getIgnoreHosts();
            for (Location location : menu.getIgnoreKey()) {
                DefaultLocationMatch match = new DefaultLocationMatch(location);
                if (!patternConfig.containsMatch(match)) {
                    match.setEnabled(false);
                    patternConfig.removeMatch(match);
                    match.setEnabled(true);
                    patternConfig.addMatch(match);
                }
            }
        } else if (menu.isIgnored()) {
            LocationPatternConfiguration patternConfig;

            patternConfig = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getIgnoreHosts();
            for (Location location : menu.getIgnoreKey()) {
                DefaultLocationMatch match = new DefaultLocationMatch(location);
                // List.remove drops one occurrence per call, so looping until it returns false
                // clears duplicates. This runs for the enabled form and then, after
                // setEnabled(false), for the disabled form.
                while (patternConfig.getLocationPatterns().remove(match)) {
                }
                match.setEnabled(false);
                while (patternConfig.getLocationPatterns().remove(match)) {
                }
            }
        }
    }
}
