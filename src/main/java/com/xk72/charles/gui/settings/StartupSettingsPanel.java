/*
 * Shows three launch options as checkboxes and moves their states to and from a
 * StartupConfiguration. The constructor loads the live configuration from the context into the
 * boxes. save writes the boxes back into that same live object. getExportConfiguration writes them
 * into a fresh StartupConfiguration, so exporting leaves the live settings untouched.
 * applySelections maps boxes to setters and is shared by both paths.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.StartupConfiguration;

import javax.swing.JCheckBox;

public class StartupSettingsPanel extends SettingsPanel implements ImportExportPanel<StartupConfiguration> {
    private final JCheckBox bNewSession = new JCheckBox("Open a new session");
    private final JCheckBox bThrottling = new JCheckBox("Start throttling");
    private final JCheckBox bCheckUpdates = new JCheckBox("Check for updates");

    public static void main(String[] args) {
        new StartupSettingsPanel().test();
    }

    public StartupSettingsPanel() {
        super("Launch");

        // Values are loaded before the boxes are added, so the boxes first appear already showing
        // the stored choices.
        setImportedConfiguration(ctx.getConfiguration().getStartupConfiguration());

        add(bNewSession);
        add(bThrottling);
        add(bCheckUpdates);
    }

    @Override
    public StartupConfiguration getExportConfiguration() {
        final StartupConfiguration startupConfiguration = new StartupConfiguration();
        applySelections(startupConfiguration);
        return startupConfiguration;
    }

    @Override
    public void setImportedConfiguration(StartupConfiguration configuration) {
        bNewSession.setSelected(configuration.isNewSession());
        bThrottling.setSelected(configuration.isThrottling());
        bCheckUpdates.setSelected(configuration.isCheckUpdates());
    }

    @Override
    public boolean save() {
        applySelections(ctx.getConfiguration().getStartupConfiguration());
        // Copying checkbox states cannot fail, so this always reports success.
        return true;
    }

    private void applySelections(StartupConfiguration configuration) {
        configuration.setNewSession(bNewSession.isSelected());
        configuration.setThrottling(bThrottling.isSelected());
        configuration.setCheckUpdates(bCheckUpdates.isSelected());
    }
}
