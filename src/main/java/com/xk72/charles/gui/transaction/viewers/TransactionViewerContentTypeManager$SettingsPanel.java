/*
 * Edits the viewer mapping tool's settings as a table of mappings, using a SettingsTableEditor
 * whose add action opens the mapping form panel. The table model holds the rows being edited.
 * populate writes those rows into a configuration object, and configurationUpdated then notifies
 * listeners of the globally stored configuration. importConfiguration only replaces the table
 * rows; nothing is written to a configuration until populate runs.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.CheckableTableModel;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.settings.ImportExportPanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.CollectionUtil;

public class TransactionViewerContentTypeManager$SettingsPanel
    extends EnabledToolSettingsPanel<TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration>
    implements ImportExportPanel<TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration> {

  /**
   * The working rows that populate and importConfiguration read and replace.
   */
  private final TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel tableModel;

  public TransactionViewerContentTypeManager$SettingsPanel() {
    // The panel title is the tool's bundle name, and the blurb text comes from the bundle.
    super(TransactionViewerContentTypeManager.getToolName(), CharlesContext.getInstance().getBundle().getString("tools.ViewerContentType.blurb"));
    setHelp(ctx.getBundle().getString("tools.ViewerContentType.help"));

    tableModel = new TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel(this);
    // The row model is wrapped in a CheckableTableModel, and MappingTableColumnSetup configures
    // the table's columns.
    SettingsTableEditor<TransactionViewerContentTypeManager$ViewerContentTypeMapping> epb = new SettingsTableEditor<TransactionViewerContentTypeManager$ViewerContentTypeMapping>(
 new CheckableTableModel(tableModel), new MappingTableColumnSetup(this));
    // The form panel, given this panel as parent, is the editor used when a row is added.
    epb.setAddHandler(new TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(this));
    epb.addTo(this);
    pMode.setTableEditor(epb);
  }

  @Override
  protected TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration getConfiguration() {
    // loadConfiguration creates and stores an empty configuration if none exists yet, so this
    // never starts from null.
    return TransactionViewerContentTypeManager.loadConfiguration();
  }

  @Override
  protected TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration newConfiguration() {
    return new TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration();
  }

  @Override
  protected void populate(TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration) {
    // The whole mapping list is replaced, so rows deleted from the table disappear from the
    // configuration.
    configuration.setMappings(tableModel.getRows());
  }

  @Override
  protected void configurationUpdated() {
    // This fires on the stored configuration from loadConfiguration, not on the object passed to
    // populate.
    TransactionViewerContentTypeManager.loadConfiguration().fireUpdated();
  }

  @Override
  protected void importConfiguration(TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration importedConfiguration) {
    // Only the table changes here; populate is what later carries these rows into a configuration.
    tableModel.setRows(CollectionUtil.copyList(importedConfiguration.getMappings()));
  }
}
