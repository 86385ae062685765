/*
 * Callback that receives a new mapping, appends it to the given mapping list, switches the map
 * tool on if it was off, then refreshes the tool and saves the configuration.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.ValueCallback;

import java.util.List;

final class MapAddMappingListener implements ValueCallback {
    private List mappings;
    private MapTool$MapConfiguration configuration;
    private MapTool tool;

    MapAddMappingListener(MapTool tool, List list, MapTool$MapConfiguration configuration) {
        this.tool = tool;
        mappings = list;
        this.configuration = configuration;
    }

    private void addMapping(MapTool$MapConfiguration$MapMapping mapping) {
        mappings.add(mapping);

        // Adding a mapping enables the tool so the mapping takes effect without a separate toggle.
        if (!configuration.isToolEnabled()) {
            configuration.setToolEnabled(true);
        }

        tool.update();
        tool.ctx.saveConfig();
    }

    @Override
    public final void accept(Object o) {
        // A value of any other type throws ClassCastException.
        addMapping((MapTool$MapConfiguration$MapMapping) o);
    }
}
