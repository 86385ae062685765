package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.charles.tools.lib.SettingsPanelTool;

/**
 * Base of the tools that work through a proxy filter. While the configuration is enabled the
 * tool's filter is registered with the proxy, and each update passes it the configuration.
 */
public abstract class AbstractFilterTool extends SettingsPanelTool {

    private CharlesToolFilter filter;

    protected AbstractFilterTool(String name) {
        super(name);
    }

    protected abstract CharlesToolFilter createFilter();

    /**
     * Whether the configuration switches the tool on.
     */
    protected boolean isEnabledFor(EnabledToolConfiguration configuration) {
        // Subclasses can override this to require more than the switch being on.
        return configuration.isToolEnabled();
    }

    @Override
    public boolean isSupportsActivate() {
        return true;
    }

    @Override
    public boolean isActivatable() {
        return true;
    }

    @Override
    public synchronized boolean isActive() {
        // The filter exists exactly while it is registered with the proxy, so it also serves as
        // the running state.
        return filter != null;
    }

    /**
     * Does nothing if the state is unchanged; otherwise applies it and saves the configuration.
     */
    @Override
    public void activate(boolean active) {
        EnabledToolConfiguration configuration = (EnabledToolConfiguration) getConfiguration();
        // Comparing first avoids an update and a config save when nothing changes.
        if (configuration.isToolEnabled() != active) {
            configuration.setToolEnabled(active);
            update();
            ctx.saveConfig();
        }
    }

    /**
     * Switches the tool on, limited to its selected locations if its configuration has them.
     */
    public void activatePreferSelectedHosts() {
        Configuration configuration = getConfiguration();
        if (configuration instanceof SelectedHostsToolConfiguration) {
            ((SelectedHostsToolConfiguration) configuration).setUseSelectedLocations(true);
        }
        // If the tool is already on, activate returns without an update or a save.
        activate(true);
    }

    /**
     * The filter is given the configuration before it is registered, so it never sees a request
     * unconfigured. While the tool runs, and when it stops, open connections to the locations it
     * uses are interrupted so that the next request goes through the new settings.
     */
    @Override
    public void update() {
        Configuration configuration = getConfiguration();
        // Read outside the lock, which only guards the filter field.
        boolean enabled = isEnabledFor((EnabledToolConfiguration) configuration);
        boolean started = false;
        boolean stopped = false;
        synchronized (this) {
            if (enabled) {
                if (filter == null) {
                    CharlesToolFilter newFilter = createFilter();
                    newFilter.update(configuration);
                    ctx.getProxyManager().addProxyListener(newFilter);
                    // Assigned last so isActive stays false until the filter is registered.
                    filter = newFilter;
                    started = true;
                } else {
                    filter.update(configuration);
                }
            } else if (filter != null) {
                ctx.getProxyManager().removeProxyListener(filter);
                filter = null;
                stopped = true;
            }
        }
        // Runs outside the lock, on every update while the tool runs, not only on start.
        if ((enabled || stopped) && configuration instanceof LocationUsingToolConfiguration) {
            ctx.getProxyManager().interruptLocations(((LocationUsingToolConfiguration) configuration).getUsedLocations());
        }
        // Callbacks run outside the lock, at most one per update.
        if (started) {
            onStarted();
        } else if (stopped) {
            onStopped();
        }
    }
}
