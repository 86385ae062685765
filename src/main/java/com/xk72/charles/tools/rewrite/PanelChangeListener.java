/*
 * Listens to a Swing document and asks the rewrite rule panel to refresh its header regex help on
 * each text insert or removal; attribute-only changes are ignored.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class PanelChangeListener implements DocumentListener {
  private RewriteRulePanel panel;

  PanelChangeListener(RewriteRulePanel panel) {
    this.panel = panel;
  }

  public final void changedUpdate(DocumentEvent evt) {
  }

  public final void insertUpdate(DocumentEvent evt) {
    panel.updateHeaderRegexHelp();
  }

  public final void removeUpdate(DocumentEvent evt) {
    panel.updateHeaderRegexHelp();
  }
}
