/*
 * Settings panel for the Mirror tool that adds a save-directory field to the selected-hosts panel.
 * It moves the field's text to and from the configuration's save path. preSave validates the
 * directory, but only when the tool is being enabled, before the inherited save runs.
 * configurationUpdated makes the tool refresh itself.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.tools.gui.SelectedHostsToolSettingsPanel;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class MirrorTool$MySettingsPanel extends SelectedHostsToolSettingsPanel<MirrorTool$MirrorConfiguration> {
   JTextField tfPath;
   final MirrorTool tool;

   public MirrorTool$MySettingsPanel(MirrorTool tool, String tabTitle) {
      super(tabTitle, CharlesContext.getInstance().getBundle().getString("tools.Mirror.blurb"));
      this.tool = tool;
      this.setHelp(ctx.getBundle().getString("tools.Mirror.help"));
      // tool is assigned before init runs; the overrides below dereference it and would fail on
      // null.
      this.init();
   }

   @Override
   protected MirrorTool$MirrorConfiguration getConfiguration() {
      return (MirrorTool$MirrorConfiguration)this.tool.getConfiguration();
   }

   @Override
   protected MirrorTool$MirrorConfiguration newConfiguration() {
      return new MirrorTool$MirrorConfiguration();
   }

   @Override
   public boolean preSave() throws SettingsException {
      // Validation applies only when enabling, so a disabled tool may keep an empty or invalid
      // path. Any error stops the save before super.preSave runs.
      if(this.pMode.isToolEnabled()) {
         File path;
         // Checks run in order: an empty field fails first, then a missing path, then a path that
         // is not a directory.
         if(this.tfPath.getText() == null || this.tfPath.getText().length() == 0) {
            throw new SettingsException(null, "Please choose a directory to save to before enabling the Mirror tool.");
         }

         path = new File(this.tfPath.getText());
         if(!path.exists()) {
            throw new SettingsException(null, "The chosen save directory does not exist.");
         }

         if(!path.isDirectory()) {
            throw new SettingsException(null, "The chosen save directory exists but is not a directory.");
         }
      }

      return super.preSave();
   }

   @Override
   protected void afterModePanel() {
      JPanel pTo = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[label][fill,grow][]"));
      pTo.add(new JLabel("Save to:"));
      this.tfPath = new JTextField();
      pTo.add(this.tfPath);
      JButton bPathChoose = new JButton("Choose\u2026");
      bPathChoose.addActionListener(new MirrorPathBrowseListener(this));
      pTo.add(bPathChoose);
      this.pMode.addPanel(pTo, false);
      this.add(pTo);
   }

   @Override
   protected void configurationUpdated() {
      this.tool.update();
   }

   @Override
   protected void getPanelConfiguration(MirrorTool$MirrorConfiguration configuration) {
      super.getPanelConfiguration(configuration);
      // getText yields an empty string, not null, for an empty field, so the saved path is "" in
      // that case.
      configuration.setSavePath(this.tfPath.getText());
   }

   @Override
   protected void setPanelConfiguration(MirrorTool$MirrorConfiguration configuration) {
      super.setPanelConfiguration(configuration);
      this.tfPath.setText(configuration.getSavePath());
   }
}
