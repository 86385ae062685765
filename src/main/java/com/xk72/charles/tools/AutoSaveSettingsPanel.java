/*
 * Provides the Swing form for the auto-save settings: the save interval in minutes, the target
 * directory, whether to enable on startup, whether to align saves to a multiple of the interval,
 * and the export format. importConfiguration fills the widgets from a configuration, and populate
 * copies them back into one. preSave rejects bad input while the tool is enabled and then defers
 * to the base class. configurationUpdated hands control to the tool's update, which reschedules or
 * stops the save timer.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class AutoSaveSettingsPanel extends EnabledToolSettingsPanel<AutoSaveConfiguration> {

  /**
   * Used to read the current configuration, to resolve stored exporter ids back into combo items,
   * and by the browse listener.
   */
  final AutoSaveTool tool;

  /**
   * Package-visible, and the browse listener is given this panel.
   */
  final JTextField tfPath = new JTextField(20);

  private final JTextField tSavePeriod = new JTextField(5);
  private final JCheckBox bStartOnMultiple = new JCheckBox("Start on a multiple of the Save interval");
  private final JCheckBox bEnableOnStartup = new JCheckBox("Enable on startup");
  private final JComboBox<ExporterType> cExporter = new JComboBox<ExporterType>();

  public AutoSaveSettingsPanel(AutoSaveTool tool, String name) {
    super(name, CharlesContext.getInstance().getBundle().getString("tools.AutoSave.blurb"));
    this.tool = tool;

    setHelp(ctx.getBundle().getString("tools.AutoSave.help"));

    // The combo holds the same fixed list the tool uses, so every id that populate stores can be
    // found again by findExporterType.
    for (ExporterType type : AutoSaveTool.exporterTypes()) {
      cExporter.addItem(type);
    }

    JButton bBrowse = new JButton("Choose…");
    bBrowse.addActionListener(new AutoSaveBrowseListener(this, tool));

    JPanel pGen = new EnableAwareJPanel(FormUtils.createDefaultFormLayout());
    pGen.add(new JLabel("Save interval:"));
    pGen.add(tSavePeriod, "split 2");
    pGen.add(new JLabel("minutes"), "gap 5,growx");
    pGen.add(new JLabel("Save to:"));
    pGen.add(tfPath, "split 2,growx");
    pGen.add(bBrowse);
    pGen.add(bEnableOnStartup, "span,left");
    pGen.add(bStartOnMultiple, "span,left");
    pGen.add(new JLabel("Save type:"));
    pGen.add(cExporter, "grow 0");
    add(pGen, "pushy 0");

    pMode.addPanel(pGen, false);
  }

  @Override
  public boolean preSave() throws SettingsException {
    // Checks run only when the tool is enabled, so a disabled tool can be saved with a blank
    // interval or path. For example, "0" minutes or a path naming a file rather than a directory
    // is refused.
    if (pMode.isToolEnabled()) {
      int mins = prefToInt("Save Interval", tSavePeriod.getText());
      if (mins <= 0) {
        throw new SettingsException("Save Interval", "The period must be greater than 0.");
      }

      if (tfPath.getText().length() <= 0) {
        throw new SettingsException("Save To", "You must enter a save to path.");
      }

      File f = new File(tfPath.getText());
      // The directory is checked only here; autoSave checks again on each run and switches the
      // tool off if it has gone.
      if (!f.exists() || !f.isDirectory()) {
        throw new SettingsException("Save To", "Save to path does not exist or is not a directory.");
      }
    }
    return super.preSave();
  }

  @Override
  protected AutoSaveConfiguration getConfiguration() {
    return (AutoSaveConfiguration)tool.getConfiguration();
  }

  @Override
  protected AutoSaveConfiguration newConfiguration() {
    return new AutoSaveConfiguration();
  }

  @Override
  protected void configurationUpdated() {
    tool.update();
  }

  @Override
  protected void populate(AutoSaveConfiguration conf) {
    conf.setSavePath(tfPath.getText());
    conf.setSavePeriod(prefToIntSafe(tSavePeriod.getText()));
    conf.setEnableOnStartup(bEnableOnStartup.isSelected());
    conf.setStartOnMultiple(bStartOnMultiple.isSelected());
    // The stored value is the exporter's short id, not its label, and the tool resolves it again
    // on each save.
    conf.setExporter(((ExporterType)cExporter.getSelectedItem()).getId());
  }

  @Override
  protected void importConfiguration(AutoSaveConfiguration conf) {
    bStartOnMultiple.setSelected(conf.isStartOnMultiple());
    bEnableOnStartup.setSelected(conf.isEnableOnStartup());
    // A period of zero or less shows as an empty field rather than "0", so preSave forces the user
    // to enter a real value before enabling.
    tSavePeriod.setText(conf.getSavePeriod() > 0 ? "" + conf.getSavePeriod() : "");
    tfPath.setText(conf.getSavePath());
    // An unknown or missing id falls back to the first exporter type, so the combo always shows a
    // selection.
    cExporter.setSelectedItem(tool.findExporterType(conf.getExporter()));
  }

}
