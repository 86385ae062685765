package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;

import javax.swing.Action;

/**
 * A tool that is only a menu item running an action of the main window. It has no configuration,
 * no settings panel and no on/off state.
 */
public abstract class ActionOnlyCharlesTool extends SettingsPanelTool {

    protected ActionOnlyCharlesTool(String name) {
        super(name);
    }

    @Override
    public abstract Action getAction();

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        // Null makes getConfiguration() return null, so init() stores nothing.
        return null;
    }

    /**
     * Nothing to apply: the tool has no configuration.
     */
    @Override
    public void update() {
    }

    @Override
    public boolean isActive() {
        // Never active, so its check box menu item never stays ticked.
        return false;
    }

    /**
     * The tool has no on/off state, so there is nothing to switch.
     */
    @Override
    public void activate(boolean active) {
    }
}
