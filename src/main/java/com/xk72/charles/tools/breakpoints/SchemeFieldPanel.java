package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.HostEditor;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Host editor row that also shows the method combo owned by the form panel.
 */
final class SchemeFieldPanel extends HostEditor {
  private BreakpointsTool$MySettingsPanel settingsPanel;
  private BreakpointsTool$MySettingsPanel$BreakpointFormPanel formPanel;

  SchemeFieldPanel(BreakpointsTool$MySettingsPanel$BreakpointFormPanel formPanel, BreakpointsTool$MySettingsPanel settingsPanel) {
    super();
    // The settings panel argument is not kept; formPanel must be set before layoutFields uses it,
    // so the row is laid out here rather than from HostEditor's configurePanel, which runs in the
    // super constructor.
    this.formPanel = formPanel;
    layoutFields(getPanel());
  }

  /**
   * Puts the scheme row first, above the host fields.
   */
  private void layoutFields(JPanel panel) {
    panel.add(new JLabel("Scheme:"), null, 0);
    panel.add(formPanel.scheme, "grow 0", 1);
  }
}
