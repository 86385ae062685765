/*
 * Settings page for the local-mapping tool, showing a checkable table of mappings whose add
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

class MapLocalTool$MySettingsPanel extends EnabledToolSettingsPanel<MapLocalTool$MapLocalConfiguration> {
    private final MapLocalTool$MySettingsPanel$MapLocalMappingTableModel tableModel;
    final MapLocalTool tool;

    public MapLocalTool$MySettingsPanel(MapLocalTool tool, String title) {
        super(title, CharlesContext.getInstance().getBundle().getString("tools.MapLocal.blurb"));
        this.tool = tool;

        setHelp(ctx.getBundle().getString("tools.MapLocal.help"));

        tableModel = new MapLocalTool$MySettingsPanel$MapLocalMappingTableModel(this);

        // Besides the row model wrapped in CheckableTableModel, the editor is given a
        // MapLocalTableConfigurer built from this panel and the tool.
        SettingsTableEditor wtp = new SettingsTableEditor<>(new CheckableTableModel(tableModel), new MapLocalTableConfigurer(this, tool));
        // This page creates one form panel, which serves every add.
        wtp.setAddHandler((FormPanelCustomizer) new MapLocalTool$MapLocalFormPanel(this));
        wtp.addTo(this);

        pMode.setTableEditor(wtp);
    }

    @Override
    protected MapLocalTool$MapLocalConfiguration getConfiguration() {
        return (MapLocalTool$MapLocalConfiguration) tool.getConfiguration();
    }

    @Override
    protected MapLocalTool$MapLocalConfiguration newConfiguration() {
        return new MapLocalTool$MapLocalConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void populate(MapLocalTool$MapLocalConfiguration config) {
        // The table rows replace the configuration's whole mapping list, in table order.
        config.setMappings(tableModel.getRows());
    }

    @Override
    protected void importConfiguration(MapLocalTool$MapLocalConfiguration config) {
        tableModel.setRows(CollectionUtil.copyList(config.getMappings()));
    }
}
