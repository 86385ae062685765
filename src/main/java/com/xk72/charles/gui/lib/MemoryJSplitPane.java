package com.xk72.charles.gui.lib;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;

import javax.swing.JSplitPane;

/**
 * Split pane that remembers its divider location under a key in the user interface configuration.
 */
public class MemoryJSplitPane extends JSplitPane {

    public MemoryJSplitPane(int orientation, final String key, int defaultLocation) {
        super(orientation);
        final UserInterfaceConfiguration configuration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
        // The saved location is set before the listener is added, so restoring it does not write
        // the same value straight back.
        setDividerLocation(configuration.getIntProperty(key, defaultLocation));
        addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, evt -> configuration.setIntProperty(key, getDividerLocation()));
    }
}
