/*
 * Settings page for the remote-mapping tool, showing a checkable table of mappings whose add
 * handler opens the mapping form. importConfiguration fills the table from the stored mappings
 * through CollectionUtil.copyList. populate later puts the table rows into a configuration, and
 * configurationUpdated reapplies the tool after a change.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.lib.FormPanelCustomizer;
import com.xk72.charles.gui.lib.CheckableTableModel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.CollectionUtil;

class MapTool$MySettingsPanel extends EnabledToolSettingsPanel<MapTool$MapConfiguration> {
    private final MapTool$MySettingsPanel$MapMappingTableModel tableModel;
    final MapTool tool;

    public MapTool$MySettingsPanel(MapTool tool, String title) {
        super(title, CharlesContext.getInstance().getBundle().getString("tools.Map.blurb"));
        this.tool = tool;

        setHelp(ctx.getBundle().getString("tools.Map.help"));

        tableModel = new MapTool$MySettingsPanel$MapMappingTableModel(this);

        // Only the row model wrapped in CheckableTableModel is given; no table configurer is
        // passed.
        SettingsTableEditor wtp = new SettingsTableEditor<>(new CheckableTableModel(tableModel));
        // This page creates one form panel, which serves every add.
        wtp.setAddHandler((FormPanelCustomizer) new MapTool$MapFormPanel(this));
        wtp.addTo(this);

        pMode.setTableEditor(wtp);
    }

    @Override
    protected MapTool$MapConfiguration getConfiguration() {
        return (MapTool$MapConfiguration) tool.getConfiguration();
    }

    @Override
    protected MapTool$MapConfiguration newConfiguration() {
        return new MapTool$MapConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void populate(MapTool$MapConfiguration config) {
        // The table rows replace the configuration's whole mapping list, in table order.
        config.setMappings(tableModel.getRows());
    }

    @Override
    protected void importConfiguration(MapTool$MapConfiguration config) {
        tableModel.setRows(CollectionUtil.copyList(config.getMappings()));
    }
}
