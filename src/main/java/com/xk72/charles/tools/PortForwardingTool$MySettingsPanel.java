/*
 * Builds the settings screen for port forwarding: an explanatory text, an on/off mode panel and an
 * editable table of entries, with new entries edited through the port-forwarding form.
 * setPanelConfiguration fills the mode panel and the table from a configuration, and
 * getPanelConfiguration writes both back. Once a configuration is updated, the tool is told to
 * re-apply it.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.FormPanelCustomizer;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.lib.CheckableTableModel;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;
import com.xk72.charles.tools.gui.ToolModePanel;
import com.xk72.util.CollectionUtil;

public class PortForwardingTool$MySettingsPanel
        extends AbstractImportExportSettingsPanel<PortForwardingTool$PortForwardingConfiguration> {
    private final ToolModePanel modePanel;
    private final PortForwardingTool$MySettingsPanel$PortForwardingTableModel tableModel;
    final PortForwardingTool tool;

    public PortForwardingTool$MySettingsPanel(PortForwardingTool tool, String title) {
        super(title);
        this.tool = tool;
        setHelp(ctx.getBundle().getString("tools.PortForwarding.help"));
        modePanel = new ToolModePanel(getTitle(), 1);
        tableModel = new PortForwardingTool$MySettingsPanel$PortForwardingTableModel(this);
        // The row model is wrapped in a CheckableTableModel before it reaches the editor, together
        // with a configurer built from this panel and the tool.
        SettingsTableEditor tableEditor = new SettingsTableEditor(new CheckableTableModel(tableModel), new PortForwardingTableConfigurer(this, tool));
        // The form receives this panel twice: once as its owning settings panel and once as the
        // ancestor component.
        tableEditor.setAddHandler((FormPanelCustomizer) new PortForwardingTool$MySettingsPanel$PortForwardingFormPanel(this, this));
        add(FormUtils.createTextArea(ctx.getBundle().getString("tools.PortForwarding.blurb")));
        add(modePanel.getPanel());
        tableEditor.addTo(this);
        // The editor is linked to the mode panel only after both have been added to this panel.
        modePanel.setTableEditor(tableEditor);
    }

    @Override
    protected PortForwardingTool$PortForwardingConfiguration getConfiguration() {
        // Reads the tool's own configuration, the same object that the tool's update method
        // consults.
        return (PortForwardingTool$PortForwardingConfiguration) tool.getConfiguration();
    }

    @Override
    protected PortForwardingTool$PortForwardingConfiguration newConfiguration() {
        return new PortForwardingTool$PortForwardingConfiguration();
    }

    @Override
    protected void getPanelConfiguration(PortForwardingTool$PortForwardingConfiguration config) {
        config.setActive(modePanel.isToolEnabled());
        // Hands the table's row list to the configuration, while the active flag comes from the
        // mode panel's switch.
        config.setPortForwardings(tableModel.getRows());
    }

    @Override
    protected void setPanelConfiguration(PortForwardingTool$PortForwardingConfiguration config) {
        modePanel.setToolEnabled(config.isActive());
        // The configuration's list passes through CollectionUtil.copyList before the table
        // receives it.
        tableModel.setRows(CollectionUtil.copyList(config.getPortForwardings()));
    }

    @Override
    protected void configurationUpdated() {
        // Lets the tool stop or restart forwarding so that it matches the saved settings.
        tool.update();
    }
}
