/*
 * Settings page for throttling. It holds a tool mode panel with an enable switch and a host table,
 * plus a configuration panel, globalConfig, for throttle values and presets. setPanelConfiguration
 * loads a ThrottlingConfiguration into these widgets, and getPanelConfiguration writes them back
 * into a given one; getConfiguration and newConfiguration supply the base class with the live and
 * a blank configuration. customPresets is shared with the add and remove preset actions, which
 * reach the private methods through the static wrappers at the end. saveCustomPresets stores the
 * presets and saves at once, apart from the usual save. Built-in PRESETS are searched before
 * custom presets when matching settings or checking names.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration.PermanentThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleHost;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleSetting;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.ToolModePanel;
import com.xk72.net.ClientSSLCertificateEntry;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ThrottleSettingsPanel extends AbstractImportExportSettingsPanel<ThrottlingConfiguration> {
    private final ToolModePanel pMode;
    /**
     * User-defined presets in the order added; the combo's entries are rebuilt from it by
     * loadPresets followed by addPreset for each entry.
     */
    final List<ThrottlePreset> customPresets = new ArrayList<ThrottlePreset>();
    final ThrottleConfigurationPanel globalConfig;
    private final com.xk72.charles.gui.lib.LocationsTableHelper helper;

    public ThrottleSettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Throttling.name"));
        setHelp(CharlesContext.getInstance().getBundle().getString("tools.Throttling.help"));

        pMode = new ToolModePanel(getTitle(), 2, "hosts");
        add(pMode.getPanel());

        helper = new com.xk72.charles.gui.lib.LocationsTableHelper(new ArrayList(), false, true);
        helper.setHeight(100);
        pMode.setHostsHelper(helper);
        helper.setParentComponent(this);

        FormUtils.addSeparator(ThrottleSettingsPanel.this);

        globalConfig = new ThrottleConfigurationPanel(ThrottleSettingsPanel.this);

        final JPanel globalConfigPanel = globalConfig.getConfigPanel();
        pMode.addPanel(globalConfigPanel, false);
        add(globalConfigPanel);
    }

    @Override
    protected ThrottlingConfiguration getConfiguration() {
        return ctx.getConfiguration().getThrottlingConfiguration();
    }

    @Override
    protected ThrottlingConfiguration newConfiguration() {
        return new ThrottlingConfiguration();
    }

    @Override
    protected void getPanelConfiguration(ThrottlingConfiguration exportedConfig) {
        try {
            // buildSetting throws SettingsException for invalid input; preSave runs it first and
            // lets that exception stop the save, so a failure here is rethrown unchecked.
            exportedConfig.configure(globalConfig.buildSetting());
        } catch (SettingsException e) {
            throw new IllegalStateException("Unexpected SettingsException", e);
        }
        exportedConfig.setSelectedHosts(pMode.isSelectedHosts());

        final List<ThrottleHost> hosts = new ArrayList<ThrottleHost>();
        // Each table row becomes a ThrottleHost carrying its location and enabled flag; the
        // configuration's host list is replaced as a whole.
        for (ClientSSLCertificateEntry entry : helper.getModel().getRows()) {
            hosts.add(new ThrottleHost(entry.getLocation(), entry.isEnabled()));
        }
        exportedConfig.getHosts().setList(hosts);

        // customPresets itself is passed here, whereas saveCustomPresets passes a new ArrayList
        // holding its current entries.
        exportedConfig.setCustomPresets(customPresets);
    }

    private void saveCustomPresets() {
        ThrottlingConfiguration config = getConfiguration();
        // Later edits to customPresets do not change this new list; saveConfig then writes the
        // configuration immediately, independent of the panel's own save.
        config.setCustomPresets(new ArrayList<ThrottlePreset>(customPresets));
        CharlesContext.getInstance().saveConfig();
    }

    @Override
    protected void setPanelConfiguration(ThrottlingConfiguration config) {
        // Clearing first means loading the same configuration twice does not duplicate presets.
        customPresets.clear();
        customPresets.addAll(config.getCustomPresets());

        // loadPresets resets the preset entries, then each custom preset is appended after them.
        globalConfig.loadPresets();
        for (ThrottlePreset preset : customPresets) {
            updateGlobalPreset(preset);
        }

        // Loading can switch the tool on but never off: it stays enabled if the proxy manager
        // reports throttling on or the toggle is already on.
        pMode.setToolEnabled(ctx.getProxyManager().isThrottlingEnabled() || pMode.isToolEnabled());
        pMode.setSelectedHosts(config.isSelectedHosts());

        // global settings
        globalConfig.applySettings(config.getGlobalThrottleSetting());

        // hosts
        final List adapterList = new ArrayList();
        // Hosts are cloned into the table, so editing rows does not touch the configuration's own
        // ThrottleHost objects until getPanelConfiguration writes a new list.
        for (ThrottleHost host : config.getHosts().getList()) {
            adapterList.add(host.clone());
        }
        helper.getModel().setRows(adapterList);
    }

    private void reloadPresets() {
        globalConfig.loadPresets();
        for (ThrottlePreset preset : customPresets) {
            updateGlobalPreset(preset);
        }
    }

    private void updateGlobalPreset(ThrottlePreset preset) {
        globalConfig.addPreset(preset);
    }

    /**
     * Takes Object because the remove action passes the combo box's selected item as it is.
     */
    private void updateGlobalObject(Object o) {
        this.globalConfig.removePreset(o);
    }

    @Override
    protected void configurationUpdated() {
        // The proxy manager applies the stored throttling values first, then its enabled state is
        // set from the tool toggle.
        ctx.getProxyManager().applyThrottling();
        ctx.getProxyManager().setThrottlingEnabled(pMode.isToolEnabled());
    }

    /**
     * Returns the first preset whose contents equal the setting, checking built-ins before custom
     * ones, so a custom preset identical to a built-in one is never returned; null if nothing
     * matches or the setting is null.
     */
    private ThrottlePreset findPreset(ThrottlingConfiguration.ThrottleSetting throttleSetting) {
        if (throttleSetting == null) {
            return null;
        }

        // try standard presets first
        for (PermanentThrottlePreset preset : ThrottlingConfiguration.PRESETS) {
            if (preset.contentEquals(throttleSetting)) {
                return preset;
            }
        }

        // try custom presets
        for (int i = 0; i < customPresets.size(); i++) {
            ThrottlePreset preset = customPresets.get(i);
            if (preset.contentEquals(throttleSetting)) {
                return preset;
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive comparison; the add action passes the trimmed name.
     */
    private boolean isPresetNameUsed(String name) {
        // try standard presets first
        for (PermanentThrottlePreset preset : ThrottlingConfiguration.PRESETS) {
            if (name.equals(preset.getName())) {
                return true;
            }
        }

        // try custom presets
        for (int i = 0; i < customPresets.size(); i++) {
            ThrottlePreset preset = customPresets.get(i);
            if (name.equals(preset.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Drops a zero fraction: 56.0 gives "56" and 1.5 gives "1.5"; 3e10 casts to 2147483647, which
     * differs, so it stays "3.0E10".
     */
    private static String formatNumber(double d) {
        if (d == (int) d) {
            return "" + ((int) d);
        } else {
            return "" + d;
        }
    }

    @Override
    public boolean preSave() throws SettingsException {
        // Builds the setting only to validate it; a SettingsException propagates out of preSave,
        // and the built setting is discarded.
        globalConfig.buildSetting();
        return super.preSave();
    }

    /**
     * Static wrappers let the preset action classes call the private methods; the panel argument
     * selects the instance.
     */
    static boolean isPresetNameUsed(ThrottleSettingsPanel panel, String name) {
        return panel.isPresetNameUsed(name);
    }

    static void updateGlobalPreset(ThrottleSettingsPanel panel, ThrottlePreset preset) {
        panel.updateGlobalPreset(preset);
    }

    static void saveCustomPresets(ThrottleSettingsPanel panel) {
        panel.saveCustomPresets();
    }

    static void updateGlobalObject(ThrottleSettingsPanel panel, Object o) {
        panel.updateGlobalObject(o);
    }

    static String formatNumber(ThrottleSettingsPanel panel, double d) {
        return formatNumber(d);
    }

    static ThrottlePreset findPreset(ThrottleSettingsPanel panel, ThrottleSetting throttleSetting) {
        return panel.findPreset(throttleSetting);
    }
}
