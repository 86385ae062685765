package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;

/**
 * A tool loaded at startup from the tool lists (or from a plugin's tool provider). The context
 * calls init() once, then update() at start and whenever the tool's configuration is replaced.
 */
public interface CharlesTool {

    /**
     * Called once after the tool is created, before any update().
     */
    void init();

    /**
     * Brings the running state of the tool in line with its configuration.
     */
    void update();

    /**
     * The display name; also the key of the tool's configuration.
     */
    String getName();

    /**
     * Whether the tool can be switched on and off.
     */
    boolean isSupportsActivate();

    /**
     * Whether the tool can be switched on now, for example because it has something to do.
     */
    boolean isActivatable();

    /**
     * Check box menu items reset their tick to this value after each click.
     */
    boolean isActive();

    /**
     * Check box items without a settings panel call this with the new tick, true to switch on.
     */
    void activate(boolean active);

    /**
     * Check box items register here to follow the tool's on/off changes.
     */
    void addToolListener(ToolListener listener);

    /**
     * The tool's configuration, or null for a tool that has none.
     */
    Configuration getConfiguration();

    /**
     * The class of the tool's configuration, or null for a tool that has none.
     */
    Class<? extends Configuration> getConfigurationClass();
}
