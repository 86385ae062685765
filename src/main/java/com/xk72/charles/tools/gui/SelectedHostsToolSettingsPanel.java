package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.util.CollectionUtil;

/**
 * Settings of a tool that applies to all hosts or only to the selected ones: the blurb, the enable
 * check box, the choice of hosts with its table, and the tool's own fields added in
 * {@link #afterModePanel()}. Subclasses call {@link #init()} once their fields are set up.
 */
@SuppressWarnings("serial")
public abstract class SelectedHostsToolSettingsPanel<C extends SelectedHostsToolConfiguration> extends AbstractImportExportSettingsPanel<C> {

    protected final ToolModePanel pMode;
    private final String blurb;
    private LocationsTableHelper hostsTable;

    protected SelectedHostsToolSettingsPanel(String title, String blurb) {
        super(title);
        this.blurb = blurb;
        // Mode 2 adds the all/selected choice, labelled with "hosts".
        pMode = new ToolModePanel(title, 2, "hosts");
    }

    /**
     * Builds the panel the first time, then shows the current configuration.
     */
    @Override
    protected void init() {
        // hostsTable doubles as the built-once flag, so repeated init() calls don't add the
        // components again.
        if (hostsTable == null) {
            // Add order is layout order: blurb, then the mode panel with the hosts table inside
            // it, then the tool's own fields.
            add(FormUtils.createTextArea(blurb));
            add(pMode.getPanel());
            hostsTable = new LocationsTableHelper();
            hostsTable.setParentComponent(this);
            pMode.setHostsHelper(hostsTable);
            afterModePanel();
        }
        super.init();
    }

    /** Adds the tool's own fields below the hosts. */
    protected void afterModePanel() {
    }

    /**
     * Both configuration methods use hostsTable, so init() must have built the panel first.
     */
    @Override
    protected void getPanelConfiguration(C configuration) {
        configuration.setToolEnabled(pMode.isToolEnabled());
        configuration.setUseSelectedLocations(pMode.isSelectedHosts());
        configuration.setLocations(new LocationPatternConfiguration(hostsTable.getModel().getRows()));
    }

    @Override
    protected void setPanelConfiguration(C configuration) {
        pMode.setToolEnabled(configuration.isToolEnabled());
        pMode.setSelectedHosts(configuration.isUseSelectedLocations());
        hostsTable.getModel().setRows(CollectionUtil.copyList(configuration.getLocations().getLocationPatterns()));
    }
}
