/*
 * Writes an edited remote mapping back into the shared mappings list at a fixed position. It then
 * turns the tool on if it was off, reapplies the tool and saves the configuration.
 * MapTool.useLocation hands it to the mapping form, so the form's accepted result replaces the
 * entry that was found there.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.ValueCallback;

import java.util.List;

final class MapEditCallback implements ValueCallback {
    private List mappings;
    private int index;
    private MapTool$MapConfiguration configuration;
    private MapTool tool;

    MapEditCallback(MapTool tool, List mappings, int index, MapTool$MapConfiguration configuration) {
        this.tool = tool;
        this.mappings = mappings;
        this.index = index;
        this.configuration = configuration;
    }

    private void applyMapping(MapTool$MapConfiguration$MapMapping mapping) {
        mappings.set(index, mapping);
        if (!configuration.isToolEnabled()) {
            configuration.setToolEnabled(true);
        }
        tool.update();
        tool.ctx.saveConfig();
    }

    @Override
    public final void accept(Object obj) {
        // A value of any other type throws ClassCastException here, before anything is changed.
        MapTool$MapConfiguration$MapMapping mapping = (MapTool$MapConfiguration$MapMapping) obj;
        MapEditCallback callback = this;
        // This replaces the entry rather than inserting one, so the list keeps its size; index
        // must still lie within the list, or set throws IndexOutOfBoundsException.
        callback.mappings.set(callback.index, mapping);
        if (!callback.configuration.isToolEnabled()) {
            callback.configuration.setToolEnabled(true);
        }
        callback.tool.update();
        callback.tool.ctx.saveConfig();
    }
}
