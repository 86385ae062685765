/*
 * Settings page for the reverse proxies tool: it holds an on/off control for the tool and an
 * editable table of proxy entries. setPanelConfiguration fills both from a configuration and
 * getPanelConfiguration writes them back. After an update, configurationUpdated asks the tool to
 * rebind its listeners.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.FormPanelCustomizer;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.CheckableTableModel;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;
import com.xk72.charles.tools.gui.ToolModePanel;
import com.xk72.util.CollectionUtil;

class ReverseProxiesTool$MySettingsPanel extends AbstractImportExportSettingsPanel<ReverseProxiesTool$ReverseProxiesConfiguration> {
    final ReverseProxiesTool tool;
    private final ToolModePanel activationPanel;
    private final ReverseProxiesTool$MySettingsPanel$ReverseProxyTableModel tableModel;

    public ReverseProxiesTool$MySettingsPanel(ReverseProxiesTool tool, String name) {
        super(name);
        this.tool = tool;

        setHelp(ctx.getBundle().getString("tools.ReverseProxies.help"));

        activationPanel = new ToolModePanel(getTitle(), 1);
        tableModel = new ReverseProxiesTool$MySettingsPanel$ReverseProxyTableModel(this);
        // The row model is wrapped in CheckableTableModel before it goes to the editor, and the
        // styler receives both this panel and the tool.
        SettingsTableEditor settingsTableEditor = new SettingsTableEditor<>(new CheckableTableModel(tableModel), new ReverseProxiesTableStyler(this, tool));
        // One form instance serves as the add handler; this panel is both its parent settings
        // panel and its owner component.
        settingsTableEditor.setAddHandler((FormPanelCustomizer) new ReverseProxiesTool$MySettingsPanel$ReverseProxyFormPanel(this, this));
        add(FormUtils.createBlurb(ctx.getBundle().getString("tools.ReverseProxies.blurb")));
        add(activationPanel.getPanel());
        settingsTableEditor.addTo(this);
        // The activation panel gets the table editor only after the editor has been added to this
        // panel.
        activationPanel.setTableEditor(settingsTableEditor);
    }

    @Override
    protected ReverseProxiesTool$ReverseProxiesConfiguration getConfiguration() {
        return (ReverseProxiesTool$ReverseProxiesConfiguration) tool.getConfiguration();
    }

    @Override
    protected ReverseProxiesTool$ReverseProxiesConfiguration newConfiguration() {
        return new ReverseProxiesTool$ReverseProxiesConfiguration();
    }

    @Override
    protected void getPanelConfiguration(ReverseProxiesTool$ReverseProxiesConfiguration config) {
        config.setActive(activationPanel.isToolEnabled());
        // The whole row list replaces the proxies in the configuration, together with the enabled
        // flag from the activation panel.
        config.setReverseProxies(tableModel.getRows());
    }

    @Override
    protected void setPanelConfiguration(ReverseProxiesTool$ReverseProxiesConfiguration config) {
        activationPanel.setToolEnabled(config.isActive());
        // The table is loaded from the list that CollectionUtil.copyList returns for the
        // configuration's proxies.
        tableModel.setRows(CollectionUtil.copyList(config.getReverseProxies()));
    }

    @Override
    protected void configurationUpdated() {
        // This triggers the tool to stop or rebind its listeners to match the saved settings.
        tool.update();
    }
}
