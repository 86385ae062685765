package com.xk72.charles.tools.gui;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

/**
 * Settings of a tool that is switched on and off: the blurb, the enable check box and the tool's own
 * fields below it. The base class loads and saves the enabled flag; subclasses the rest.
 */
@SuppressWarnings("serial")
public abstract class EnabledToolSettingsPanel<C extends Configuration & EnabledToolConfiguration> extends AbstractImportExportSettingsPanel<C> {

    protected final ToolModePanel pMode;

    /**
     * The blurb and mode panel are added here, before any subclass code runs, so the subclass's
     * fields appear below them.
     */
    protected EnabledToolSettingsPanel(String title, String blurb) {
        super(title);
        add(FormUtils.createTextArea(blurb));
        // Mode 1: only the Enable check box, with no choice of hosts.
        pMode = new ToolModePanel(title, 1);
        add(pMode.getPanel());
    }

    /** Copies the panel's fields, apart from the enabled flag, into the configuration. */
    protected abstract void populate(C configuration);

    /** Shows the configuration's fields, apart from the enabled flag, in the panel. */
    protected abstract void importConfiguration(C configuration);

    @Override
    protected void getPanelConfiguration(C configuration) {
        configuration.setToolEnabled(pMode.isToolEnabled());
        // Runs after the flag is set, so anything populate writes to the flag overrides the check
        // box.
        populate(configuration);
    }

    @Override
    protected void setPanelConfiguration(C configuration) {
        pMode.setToolEnabled(configuration.isToolEnabled());
        importConfiguration(configuration);
    }
}
