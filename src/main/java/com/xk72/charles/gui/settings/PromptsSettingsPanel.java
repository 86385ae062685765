/*
 * Shows the warning-prompt settings as checkboxes and writes them back to the user interface
 * configuration on save. The constructor copies the two stored flags into the checkboxes, and
 * save() copies the checkbox states back. The reset button is handled by ClearWarningsListener.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class PromptsSettingsPanel extends SettingsPanel {

  private final JCheckBox bPromptToSaveSessions = new JCheckBox("Prompt to save sessions");
  private final JCheckBox bPromptToClearSessions = new JCheckBox("Warn when clearing a session");
  private final JButton bResetWarnings = new JButton("Reset Warnings");

  public PromptsSettingsPanel() {
    super("Warnings");
    // ctx comes from SettingsPanel; the checkboxes reflect the configuration as it is when the
    // panel is built.
    UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
    bPromptToSaveSessions.setSelected(userInterfaceConfiguration.isPromptToSaveSessions());
    bPromptToClearSessions.setSelected(userInterfaceConfiguration.isPromptToClearSession());
    bResetWarnings.addActionListener(new ClearWarningsListener(this));

    add(bPromptToSaveSessions);
    add(bPromptToClearSessions);
    // "grow 0" keeps the button from stretching across the row, and "wmin button" gives it at
    // least the standard button width.
    add(bResetWarnings, "grow 0, wmin button");
  }

  public static void main(String[] args) {
    new PromptsSettingsPanel().test();
  }

  /**
   * Nothing here can fail, so it always reports success; changes apply only when this is called.
   */
  public boolean save() {
    UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
    userInterfaceConfiguration.setPromptToSaveSessions(bPromptToSaveSessions.isSelected());
    userInterfaceConfiguration.setPromptToClearSession(bPromptToClearSessions.isSelected());
    return true;
  }

}
