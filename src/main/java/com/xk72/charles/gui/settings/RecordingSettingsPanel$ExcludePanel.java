/*
 * Settings page with a table of location patterns excluded from recording. The table is written to
 * the configuration's ignore-hosts list on export, and refilled in sorted order on import.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.net.LocationPatternComparator;
import com.xk72.util.CollectionUtil;

import java.util.Collections;
import java.util.List;

class RecordingSettingsPanel$ExcludePanel extends RecordingSettingsPanel$AbstractRecordingSettingsPanel {
    private final LocationsTableHelper excludeTable;

    public RecordingSettingsPanel$ExcludePanel(RecordingSettingsPanel recorder) {
        super(recorder, CharlesContext.getInstance().getBundle().getString("settings.recording.exclude.name"));
        this.setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.exclude.help"));
        this.excludeTable = new LocationsTableHelper();
        this.excludeTable.setTitle(super.ctx.getBundle().getString("settings.recording.exclude.blurb"));
        this.excludeTable.addTo(this);
    }

    @Override
    protected void getPanelConfiguration(RecordingConfiguration config) {
        // Replaces the ignore-hosts setting with a new LocationPatternConfiguration built from all
        // current table rows, so rows deleted in the table are dropped from the setting.
        config.setIgnoreHosts(new LocationPatternConfiguration(this.excludeTable.getModel().getRows()));
    }

    @Override
    protected void setPanelConfiguration(RecordingConfiguration config) {
        List list;
        // Sorts the list returned by CollectionUtil.copyList with LocationPatternComparator. The
        // rows therefore appear in comparator order, whatever order the configuration holds them
        // in.
        Collections.sort(list = CollectionUtil.copyList(config.getIgnoreHosts().getLocationPatterns()), new LocationPatternComparator());
        this.excludeTable.getModel().setRows(list);
    }
}
