/*
 * Settings page for the breakpoint tool: a checkable table of rules whose add action opens the
 * breakpoint form. The tool supplies the current configuration, importConfiguration moves its
 * rules into the table, populate moves the table rows back into a configuration, and after an
 * update the tool is told to update so the new rules take effect.
 */
package com.xk72.charles.tools.breakpoints;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.FormPanelCustomizer;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.lib.CheckableTableModel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.CollectionUtil;

class BreakpointsTool$MySettingsPanel extends EnabledToolSettingsPanel<BreakpointsTool$BreakpointsConfiguration> {
  private final BreakpointsTool$MySettingsPanel$BreakpointsTableModel tableModel;
  final BreakpointsTool tool;

  public BreakpointsTool$MySettingsPanel(BreakpointsTool tool, String name) {
    super(name, CharlesContext.getInstance().getBundle().getString("tools.Breakpoints.blurb"));
    this.tool = tool;

    setHelp(ctx.getBundle().getString("tools.Breakpoints.help"));

    this.tableModel = new BreakpointsTool$MySettingsPanel$BreakpointsTableModel(this);
    // The rule table model is wrapped in a CheckableTableModel for the editor, and the breakpoint
    // form is the handler for adding rows.
    SettingsTableEditor editor;
    (editor = new SettingsTableEditor<BreakpointsTool$BreakpointsConfiguration$Breakpoint>(new CheckableTableModel(tableModel)))
            .setAddHandler((FormPanelCustomizer) new BreakpointsTool$MySettingsPanel$BreakpointFormPanel(this, this));
    editor.addTo(this);
    // The same editor is also handed to pMode from the superclass.
    pMode.setTableEditor(editor);
  }

  @Override
  protected BreakpointsTool$BreakpointsConfiguration getConfiguration() {
    return (BreakpointsTool$BreakpointsConfiguration) tool.getConfiguration();
  }

  @Override
  protected BreakpointsTool$BreakpointsConfiguration newConfiguration() {
    return new BreakpointsTool$BreakpointsConfiguration();
  }

  @Override
  protected void configurationUpdated() {
    // Rules edited here reach the running tool only through this update call.
    tool.update();
  }

  @Override
  protected void populate(BreakpointsTool$BreakpointsConfiguration configuration) {
    // The configuration takes the table model's row list as its breakpoints.
    configuration.setBreakpoints(tableModel.getRows());
  }

  @Override
  protected void importConfiguration(BreakpointsTool$BreakpointsConfiguration configuration) {
    tableModel.setRows(CollectionUtil.copyList(configuration.getBreakpoints()));
  }
}
