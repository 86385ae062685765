/*
 * Tool that runs the configured reverse proxies through one ReverseProxyServer. activate and the
 * settings panel both change the stored configuration and then call update. update compares the
 * configuration's active flag with whether the server is running, then starts, restarts or stops
 * the listeners. isActive reports the server's state, not the stored flag.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.SettingsPanelTool;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReverseProxiesTool extends SettingsPanelTool {
    /**
     * Shared with the entry class, which logs through it when it cannot find a free port.
     */
    static final Logger logger = Logger.getLogger("com.xk72.charles.tools.ReverseProxiesTool");

    private final ReverseProxyServer proxyServer = new ReverseProxyServer(this);

    public ReverseProxiesTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.ReverseProxies.name"));
    }

    @Override
    public boolean isActive() {
        return proxyServer.isActive();
    }

    @Override
    public boolean isSupportsActivate() {
        return true;
    }

    @Override
    public boolean isActivatable() {
        // Activation is offered only when at least one reverse proxy is configured.
        return !getProxyConfiguration().getReverseProxies().isEmpty();
    }

    @Override
    public void activate(boolean state) {
        ReverseProxiesTool$ReverseProxiesConfiguration config = getProxyConfiguration();
        // Nothing happens when the state is unchanged; otherwise the flag is set and the listeners
        // are updated before the configuration is saved.
        if (config.isActive() != state) {
            config.setActive(state);
            update();
            ctx.saveConfig();
        }
    }

    @Override
    public void update() {
        ReverseProxiesTool$ReverseProxiesConfiguration config = (ReverseProxiesTool$ReverseProxiesConfiguration) getConfiguration();

        // When active, start runs on every call. A running server is unbound first and given one
        // second to release its sockets, so changed ports can rebind.
        if (config.isActive()) {
            // Restart the listeners, giving the old sockets a moment to be released
            if (isActive()) {
                try {
                    proxyServer.unbind();
                } catch (IOException e) {
                    logger.log(Level.WARNING, e.toString(), e);
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                }
            }
            // This is reached even when no server was running before, for example on the first
            // activation.
            proxyServer.start();
            onStarted();
        } else {
            // Listeners are released only if running, then onStopped runs in both cases.
            if (isActive()) {
                try {
                    proxyServer.unbind();
                } catch (IOException e) {
                    logger.log(Level.WARNING, e.toString(), e);
                }
            }
            onStopped();
        }
    }

    protected final ReverseProxiesTool$ReverseProxiesConfiguration getProxyConfiguration() {
        return (ReverseProxiesTool$ReverseProxiesConfiguration) getConfiguration();
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return ReverseProxiesTool$ReverseProxiesConfiguration.class;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        // Each call builds a new panel bound to this tool.
        return new ReverseProxiesTool$MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }
}
