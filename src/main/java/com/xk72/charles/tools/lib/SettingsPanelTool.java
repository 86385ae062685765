package com.xk72.charles.tools.lib;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ToolConfiguration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.gui.CharlesGUITool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Base of the tools: a name, the context, listeners told when the tool starts and stops, and a
 * menu action that opens the tool's settings panel. The configuration is kept in the tool
 * configuration under the tool's name and is created on first use.
 */
public abstract class SettingsPanelTool implements CharlesGUITool {

    /**
     * The application context, also used by the tool's helper classes.
     */
    public final CharlesContext ctx;

    private final String name;

    /**
     * The menu action, created on first use.
     */
    protected Action action;

    /**
     * Copy-on-write so a listener can be added while onStarted or onStopped is notifying.
     */
    private final List<ToolListener> listeners = new CopyOnWriteArrayList<>();

    protected SettingsPanelTool(String name) {
        this.ctx = CharlesContext.getInstance();
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Stores a new configuration if there is none yet, so that it exists before the context
     * starts listening for its replacement.
     */
    @Override
    public void init() {
        getConfiguration();
    }

    @Override
    public Configuration getConfiguration() {
        Class<? extends Configuration> configurationClass = getConfigurationClass();
        if (configurationClass == null) {
            return null;
        }
        ToolConfiguration toolConfiguration = ctx.getConfiguration().getToolConfiguration();
        // Keyed by the display name, so two tools with the same name share one configuration.
        Configuration configuration = toolConfiguration.getConfig(name);
        if (configuration == null) {
            try {
                // The configuration class needs a no-argument constructor; otherwise this fails
                // with an IllegalStateException wrapping the reflection error.
                configuration = configurationClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create configuration for tool " + name, e);
            }
            // Registered under the name so the next call finds it instead of creating another.
            toolConfiguration.createConfig(name, configuration);
        }
        return configuration;
    }

    @Override
    public Action getAction() {
        if (action == null) {
            // Opens the panel modally. It is created once and shared by every menu item of the
            // tool.
            action = new ToolSettingsPanelAction(this, true);
        }
        return action;
    }

    @Override
    public KeyStroke getAccelerator() {
        return null;
    }

    @Override
    public String getSettingsPanelActionName() {
        // Adds an ellipsis, the usual mark for an action that opens a dialog: name "Foo" gives
        // "Foo…".
        return name + "\u2026";
    }

    @Override
    public boolean isSupportsActivate() {
        return false;
    }

    @Override
    public boolean isActivatable() {
        // Defaults to the same answer as isSupportsActivate(), which is false unless overridden.
        return isSupportsActivate();
    }

    @Override
    public void addToolListener(ToolListener listener) {
        listeners.add(listener);
    }

    /**
     * Tells the listeners that the tool is now running.
     */
    protected void onStarted() {
        for (ToolListener listener : listeners) {
            listener.toolActivated(this);
        }
    }

    /**
     * Tells the listeners that the tool has stopped.
     */
    protected void onStopped() {
        for (ToolListener listener : listeners) {
            listener.toolDeactivated(this);
        }
    }

    @Override
    public boolean hasSettingsPanel() {
        return false;
    }

    /**
     * Null unless hasSettingsPanel() is overridden to say there is a panel.
     */
    @Override
    public SettingsPanel getSettingsPanel() {
        return null;
    }
}
