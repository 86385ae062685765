/*
 * Runs the port-forwarding feature: it reports its activity through a starter object it owns,
 * switches forwarding on or off on request, and supplies its settings panel. activate records the
 * requested state, calls update to restart or unbind the starter, and then saves the
 * configuration. update reads the current configuration on each call, so it also applies edits
 * made in the settings panel.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.SettingsPanelTool;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PortForwardingTool extends SettingsPanelTool {
    private static final Logger logger = Logger.getLogger(PortForwardingTool.class.getName());

    /**
     * Created once together with this tool and reused for every start and stop.
     */
    private final PortForwardingStarter listener;

    public PortForwardingTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.PortForwarding.name"));
        listener = new PortForwardingStarter(this);
    }

    @Override
    public boolean isActive() {
        // Activity reflects whether the starter is running, not the configuration's active flag.
        return listener.isActive();
    }

    @Override
    public boolean isSupportsActivate() {
        return true;
    }

    @Override
    public boolean isActivatable() {
        final PortForwardingTool$PortForwardingConfiguration config = (PortForwardingTool$PortForwardingConfiguration)getConfiguration();
        // Activation is offered only when at least one forwarding entry exists, whether enabled or
        // not.
        if (config.getPortForwardings().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void activate(boolean value) {
        final PortForwardingTool$PortForwardingConfiguration config = (PortForwardingTool$PortForwardingConfiguration)getConfiguration();
        // Asking for the state that is already stored returns early, skipping both update and the
        // config save.
        if (config.isActive() != value) {
            config.setActive(value);
        } else {
            return;
        }
        update();
        ctx.saveConfig();
    }

    @Override
    public void update() {
        final PortForwardingTool$PortForwardingConfiguration config = (PortForwardingTool$PortForwardingConfiguration)getConfiguration();
        if (config.isActive()) {
            // A running starter is unbound and followed by a one-second pause before start is
            // called again, so the new settings take effect.
            if (isActive()) {
                try {
                    listener.unbind();
                } catch (IOException ex) {
                    // An unbind failure is only logged, and the start below is still attempted.
                    logger.log(Level.WARNING, ex.toString(), ex);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // ignored
                }
            }
            listener.start();
            onStarted();
        } else {
            if (isActive()) {
                try {
                    listener.unbind();
                } catch (IOException ex) {
                    logger.log(Level.WARNING, ex.toString(), ex);
                }
            }
            // onStopped runs even when the starter was not running.
            onStopped();
        }
    }

    protected final PortForwardingTool$PortForwardingConfiguration getPortForwardingConfiguration() {
        return (PortForwardingTool$PortForwardingConfiguration)getConfiguration();
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return PortForwardingTool$PortForwardingConfiguration.class;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        // Each call builds a fresh panel bound to this tool.
        return new PortForwardingTool$MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }
}
