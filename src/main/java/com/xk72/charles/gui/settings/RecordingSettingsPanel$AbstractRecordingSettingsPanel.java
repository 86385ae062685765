/*
 * Shared base for the three recording settings pages, each working on one RecordingConfiguration.
 * Export and import always go through all three sibling pages held by the RecordingSettingsPanel.
 * Exporting from any one of them therefore yields the limits, exclude and include settings
 * together, and importing fills all three at once.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.RecordingConfiguration;

abstract class RecordingSettingsPanel$AbstractRecordingSettingsPanel extends AbstractImportExportSettingsPanel<RecordingConfiguration> {
    final RecordingSettingsPanel recordingPanel;

    public RecordingSettingsPanel$AbstractRecordingSettingsPanel(RecordingSettingsPanel recordingPanel, String name) {
        super(name);
        this.recordingPanel = recordingPanel;
    }

    @Override
    public RecordingConfiguration getExportConfiguration() {
        // A fresh configuration is filled by limits, exclude, then include, and each page writes
        // only its own fields. All three sibling fields are non-null only after
        // RecordingSettingsPanel has finished constructing them.
        RecordingConfiguration result = newConfiguration();
        recordingPanel.limitsPanel.getPanelConfiguration(result);
        recordingPanel.excludePanel.getPanelConfiguration(result);
        recordingPanel.includePanel.getPanelConfiguration(result);
        return result;
    }

    @Override
    public void setImportedConfiguration(RecordingConfiguration config) {
        recordingPanel.limitsPanel.setPanelConfiguration(config);
        recordingPanel.excludePanel.setPanelConfiguration(config);
        recordingPanel.includePanel.setPanelConfiguration(config);
    }

    @Override
    protected RecordingConfiguration getConfiguration() {
        return ctx.getConfiguration().getRecordingConfiguration();
    }

    @Override
    protected void configurationUpdated() {
    }

    @Override
    protected RecordingConfiguration newConfiguration() {
        return new RecordingConfiguration();
    }
}
