/*
 * When the sequence focus checkbox changes, re-filters the frame's sequence and saves the
 * checkbox's new state to the user interface configuration.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class FocusFilterItemListener implements ItemListener {

  private UserInterfaceConfiguration configuration;

  private AbstractSessionFrame f;

  FocusFilterItemListener(final AbstractSessionFrame f, final UserInterfaceConfiguration configuration) {
    this.f = f;
    this.configuration = configuration;
  }

  public final void itemStateChanged(ItemEvent event) {
    // Filtering runs first; the saved setting is then read straight from the box's current
    // selection.
    AbstractSessionFrame.applyFilter(f);
    configuration.setSequenceFocused(f.sequenceFocusFilter.isSelected());
  }

}
