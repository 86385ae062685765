package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.gui.SelectedHostsToolSettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.proxy.ProxyEvent;

/**
 * Base of the filter tools that need no settings beyond whether they apply to all locations or
 * only to the selected ones.
 */
public abstract class AbstractSimpleFilterTool extends AbstractLocationSelectingTool {

    protected AbstractSimpleFilterTool(String name) {
        super(name);
    }

    /**
     * Short description shown at the top of the settings.
     */
    protected abstract String getBlurb();

    /**
     * Help text of the settings.
     */
    protected abstract String getHelpText();

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new SimpleSettingsPanel();
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return SelectedHostsToolConfiguration.class;
    }

    /**
     * Whether the filter should act on the event: the tool is enabled and either applies to all
     * locations or the event's location is one of the selected ones.
     */
    public boolean appliesTo(ProxyEvent event) {
        // The cast only works while getConfigurationClass returns SelectedHostsToolConfiguration
        // or a subclass of it. Any other class fails here with ClassCastException.
        SelectedHostsToolConfiguration configuration = (SelectedHostsToolConfiguration) getConfiguration();
        // A disabled tool matches nothing, whatever locations are selected.
        if (!configuration.isToolEnabled()) {
            return false;
        }
        if (configuration.isUseSelectedLocations()) {
            return isSelectedLocation(event.toLocation());
        }
        // When the tool is not limited to selected locations, every event applies, including
        // events with no selection at all.
        return true;
    }

    /**
     * The enable check box and the choice of locations, with the tool's blurb and help.
     */
    private class SimpleSettingsPanel extends SelectedHostsToolSettingsPanel<SelectedHostsToolConfiguration> {

        SimpleSettingsPanel() {
            // The outer tool's abstract getBlurb and getHelpText run while the panel is being
            // built, so they must not depend on the panel.
            super(AbstractSimpleFilterTool.this.getName(), getBlurb());
            setHelp(getHelpText());
            init();
        }

        @Override
        protected SelectedHostsToolConfiguration getConfiguration() {
            return (SelectedHostsToolConfiguration) AbstractSimpleFilterTool.this.getConfiguration();
        }

        @Override
        protected SelectedHostsToolConfiguration newConfiguration() {
            return new SelectedHostsToolConfiguration();
        }

        @Override
        protected void configurationUpdated() {
            // Saving the panel passes the change on through the tool's own update.
            AbstractSimpleFilterTool.this.update();
        }
    }
}
