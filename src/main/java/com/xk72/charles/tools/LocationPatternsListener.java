/*
 * Reacts to any property change by pushing the tool's configured location patterns to the proxy
 * manager, but only while the tool is enabled.
 */
package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class LocationPatternsListener implements PropertyChangeListener {
    private AbstractLocationSelectingTool tool;

    LocationPatternsListener(AbstractLocationSelectingTool tool) {
        this.tool = tool;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // The cast requires a SelectedHostsToolConfiguration; any other configuration type throws
        // ClassCastException.
        SelectedHostsToolConfiguration configuration = (SelectedHostsToolConfiguration) tool.getConfiguration();
        // When the tool is disabled the change is ignored and the proxy manager keeps its earlier
        // patterns.
        if (configuration.isToolEnabled()) {
            tool.ctx.getProxyManager().setLocationPatterns(configuration.getLocations().getLocationPatterns());
        }
    }
}
