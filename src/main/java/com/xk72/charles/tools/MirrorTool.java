package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.CategoryMatcher;
import com.xk72.net.Location;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

public class MirrorTool extends AbstractFilterTool {

    static final Logger LOG = Logger.getLogger("com.xk72.charles.tools.MirrorTool");

    private static int order = 200;

    public MirrorTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Mirror.name"));
    }

    @Override
    public KeyStroke getAccelerator() {
        // getMenuShortcutKeyMaskEx gives Command on macOS and Control elsewhere, combined here
        // with Alt.
        return KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    public boolean isActivatable() {
        // Only null blocks activation, so an empty-string save path still counts as set.
        if(((MirrorTool$MirrorConfiguration) getConfiguration()).getSavePath() != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MirrorTool$MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        return new MirrorFilter(this);
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return MirrorTool$MirrorConfiguration.class;
    }

    protected final boolean matchesLocation(Location location) {
        SelectedHostsToolConfiguration configuration = (SelectedHostsToolConfiguration) getConfiguration();

        // With selected locations off, every location matches; otherwise the location must match
        // one of the configured patterns.
        if(configuration.isUseSelectedLocations()) {
            return CategoryMatcher.matches(location, configuration.getLocations().getLocationPatterns());
        } else {
            return true;
        }
    }
}
