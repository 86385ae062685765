/*
 * Tool that maps requests to other locations. It provides a settings page, a shortcut, the
 * configuration class that holds its mappings, and a MapRemoteFilter that does the mapping.
 * useLocation opens the mapping form for a given Location. The form edits the mapping
 * CategoryMatcher finds for that location through a MapEditCallback, or a new mapping prefilled
 * with the location through MapAddMappingListener.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.net.Location;
import com.xk72.net.CategoryMatcher;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

public class MapTool extends AbstractFilterTool implements LocationUsingTool {
    /**
     * This logger is static and package-visible, so other classes in this package can log under
     * the tool's name.
     */
    static final Logger LOGGER = Logger.getLogger("com.xk72.charles.tools.MapTool");
    private static int defaultLimit = 10;

    public MapTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Map.name"));
    }

    @Override
    public KeyStroke getAccelerator() {
        // The menu shortcut mask is Ctrl on most platforms and Cmd on macOS; Alt is added to it,
        // together with the M key.
        return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MapTool$MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return MapTool$MapConfiguration.class;
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        return new MapRemoteFilter(getName());
    }

    @Override
    public void useLocation(Location location) {
        MapTool$MapConfiguration configuration = (MapTool$MapConfiguration) getConfiguration();
        List mappings = configuration.getMappings();
        // The false flag is passed to findMatch as it is; a null result means no configured
        // mapping covers this location.
        MapTool$MapConfiguration$MapMapping mapping = (MapTool$MapConfiguration$MapMapping) CategoryMatcher.findMatch(location, mappings, false);
        MapTool$MapFormPanel mapFormPanel = new MapTool$MapFormPanel(null);
        int index;
        if (mapping != null) {
            // The mapping class does not override equals, so indexOf finds the very instance
            // findMatch returned, and the callback writes the edit back to that slot.
            index = mappings.indexOf(mapping);
            mapFormPanel.editDirect(mapping, new MapEditCallback(this, mappings, index, configuration));
            return;
        }
        MapTool$MapConfiguration$MapMapping mapping2;
        (mapping2 = new MapTool$MapConfiguration$MapMapping()).setSourceLocation(location);
        // No index is passed, because the new mapping has no place in the list yet.
        mapFormPanel.editDirect(mapping2, new MapAddMappingListener(this, mappings, configuration));
    }

    @Override
    public boolean isUsingLocation(Location location) {
        // This passes the whole mapping list to CategoryMatcher; whether disabled rows take part
        // is left to the matcher.
        return CategoryMatcher.matches( location, ( (MapTool$MapConfiguration) getConfiguration() ).getMappings() );
    }
}
