/*
 * Defines a location-selecting tool with a keyboard shortcut and a settings panel, using
 * WhitelistConfiguration and a WhitelistFilter. The nested panel edits a blocking action and a
 * table of location patterns: populate copies the controls into a configuration,
 * importConfiguration copies one back, and configurationUpdated calls the tool's update.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.util.CollectionUtil;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

public class WhitelistTool extends AbstractLocationSelectingTool {
    private static int order = 60;

    public WhitelistTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Whitelist.name"));
    }

    @Override
    public KeyStroke getAccelerator() {
        // W with the platform's menu shortcut modifier plus Alt, e.g. Ctrl+Alt+W on Windows,
        // Command+Option+W on macOS.
        return KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.ALT_DOWN_MASK);
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        // Key "Whitelist" selects the tools.Whitelist.blurb and tools.Whitelist.help strings.
        return new MySettingsPanel(this, "Whitelist");
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return WhitelistConfiguration.class;
    }

    @Override
    protected final boolean isEnabledFor(EnabledToolConfiguration configuration) {
        // Enabled state depends only on the configuration's tool-enabled flag.
        return configuration.isToolEnabled();
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        // A new filter is made on each call, bound to this tool.
        return new WhitelistFilter(this);
    }

    /**
     * Settings panel that maps the action combo box and the locations table to and from the
     * WhitelistConfiguration of the allow or the block list tool; its strings are under tools.KEY.
     */
    static class MySettingsPanel extends EnabledToolSettingsPanel<WhitelistConfiguration> {
        private final AbstractLocationSelectingTool tool;
        private final JComboBox<String> actionSelector;
        private final LocationsTableHelper hostsTable;

        public MySettingsPanel(AbstractLocationSelectingTool tool, String key) {
            super(tool.getName(), CharlesContext.getInstance().getBundle().getString("tools." + key + ".blurb"));
            this.tool = tool;
            setHelp(ctx.getBundle().getString("tools." + key + ".help"));

            // Entry order is the stored action value: index 0 drops the connection, index 1
            // returns a 403, the value BlacklistFilter tests for.
            actionSelector = new JComboBox<String>();
            actionSelector.addItem("Drop connection");
            actionSelector.addItem("Return 403 response");
            EnableAwareJPanel actionPanel = new EnableAwareJPanel(FormUtils.createDefaultFormLayout());
            actionPanel.add(new JLabel("Blocking action:"));
            actionPanel.add(actionSelector);
            pMode.addPanel(actionPanel, false);
            add(actionPanel);

            hostsTable = new LocationsTableHelper();
            pMode.addTable(hostsTable);
            hostsTable.addTo(this);
        }

        @Override
        protected WhitelistConfiguration getConfiguration() {
            // Reads the configuration of whichever tool was passed to the constructor.
            return (WhitelistConfiguration) tool.getConfiguration();
        }

        @Override
        protected WhitelistConfiguration newConfiguration() {
            return new WhitelistConfiguration();
        }

        @Override
        protected void configurationUpdated() {
            tool.update();
        }

        @Override
        protected void populate(WhitelistConfiguration configuration) {
            // Stores the combo index itself, so reordering the entries changes the meaning of
            // saved values.
            configuration.setAction(actionSelector.getSelectedIndex());
            configuration.setLocations(new LocationPatternConfiguration(hostsTable.getModel().getRows()));
        }

        @Override
        protected void importConfiguration(WhitelistConfiguration configuration) {
            // setSelectedIndex throws IllegalArgumentException for a stored action outside -1 to 1
            // with two entries.
            actionSelector.setSelectedIndex(configuration.getAction());
            hostsTable.getModel().setRows(CollectionUtil.copyList(configuration.getLocations().getLocationPatterns()));
        }
    }
}
