/*
 * Tool that maps requests to local paths. It provides a settings page, a shortcut, the
 * configuration class that holds its mappings, and a MapLocalFilter that does the mapping.
 * useLocation opens the mapping form for a given Location. The form edits the mapping
 * CategoryMatcher finds for that location, or a new mapping prefilled with it, and the callback
 * passed with it handles the result.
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

import javax.swing.KeyStroke;

public class MapLocalTool extends AbstractFilterTool implements LocationUsingTool {
    private static int defaultLimit = 72;

    public MapLocalTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.MapLocal.name"));
    }

    @Override
    public KeyStroke getAccelerator() {
        // The menu shortcut mask is Ctrl on most platforms and Cmd on macOS; Alt is added to it,
        // together with the L key.
        return KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        // A new settings panel is built on each call.
        return new MapLocalTool$MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return MapLocalTool$MapLocalConfiguration.class;
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        return new MapLocalFilter(getName());
    }

    @Override
    public void useLocation( Location location) {
        MapLocalTool$MapLocalConfiguration configuration = (MapLocalTool$MapLocalConfiguration) getConfiguration();
        List mappings = configuration.getMappings();
        // The false flag is passed to findMatch as it is; a null result means no configured
        // mapping covers this location.
        MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping = (MapLocalTool$MapLocalConfiguration$MapLocalMapping) CategoryMatcher.findMatch(location, mappings, false);
        // A null owner means the form is not parented on any window.
        MapLocalTool$MapLocalFormPanel mapFormPanel = new MapLocalTool$MapLocalFormPanel(null);
        int index;
        if (mapping != null) {
            // The mapping class does not override equals, so indexOf finds the very instance
            // findMatch returned.
            index = mappings.indexOf(mapping);
            mapFormPanel.editDirect(mapping, new MapLocalMappingSetter(this, mappings, index, configuration));
            return;
        }
        MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping2;
        (mapping2 = new MapLocalTool$MapLocalConfiguration$MapLocalMapping()).setSourceLocation(location);
        // No index is passed, because the new mapping has no place in the list yet.
        mapFormPanel.editDirect(mapping2, new MapLocalAddMappingListener(this, mappings, configuration));
    }

    @Override
    public boolean isUsingLocation( Location location) {
        // This passes the whole mapping list to CategoryMatcher; whether disabled rows take part
        // is left to the matcher.
        return CategoryMatcher.matches( location, ( (MapLocalTool$MapLocalConfiguration) getConfiguration() ).getMappings() );
    }
}
