/*
 * Callback that receives a new local mapping, appends it to the given mapping list, switches the
 * map-local tool on if it was off, then refreshes the tool and saves the configuration.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.ValueCallback;

import java.util.List;

final class MapLocalAddMappingListener implements ValueCallback {
    private List mappings;
    private MapLocalTool$MapLocalConfiguration configuration;
    private MapLocalTool tool;

    MapLocalAddMappingListener(MapLocalTool tool, List list, MapLocalTool$MapLocalConfiguration configuration) {
        this.tool = tool;
        mappings = list;
        this.configuration = configuration;
    }

    private void addMapping(MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping) {
        mappings.add(mapping);

        // Adding a mapping enables the tool so the new mapping takes effect without a separate
        // toggle.
        if (!configuration.isToolEnabled()) {
            configuration.setToolEnabled(true);
        }

        tool.update();
        tool.ctx.saveConfig();
    }

    @Override
    public final void accept(Object o) {
        // A value of any other type throws ClassCastException.
        addMapping((MapLocalTool$MapLocalConfiguration$MapLocalMapping) o);
    }
}
