/*
 * Holds the three recording settings pages, each constructed with this object so they can reach
 * one another for import and export. getPanels lists them as limits, include, exclude.
 */
package com.xk72.charles.gui.settings;

public final class RecordingSettingsPanel {
    final RecordingSettingsPanel$LimitsPanel limitsPanel = new RecordingSettingsPanel$LimitsPanel(this);
    final RecordingSettingsPanel$ExcludePanel excludePanel = new RecordingSettingsPanel$ExcludePanel(this);
    final RecordingSettingsPanel$IncludePanel includePanel = new RecordingSettingsPanel$IncludePanel(this);

    public final SettingsPanel[] getPanels() {
        return new SettingsPanel[]{limitsPanel, includePanel, excludePanel};
    }

}
