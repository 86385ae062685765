package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens for changes of the selected navigator tab, refreshes the frame and stores the selected tab's title
 * in the configuration.
 */
final class NavTabsChangeListener implements ChangeListener {

  /**
   * Receives the selected tab title under the key "SessionFrame.navTabs.mode".
   */
  private UserInterfaceConfiguration configuration;

  private AbstractSessionFrame frame;

  NavTabsChangeListener(final AbstractSessionFrame f, final UserInterfaceConfiguration configuration) {
    this.frame = f;
    this.configuration = configuration;
  }

  /**
   * Relies on a tab being selected; getSelectedIndex() is -1 when none is, and getTitleAt then
   * throws.
   */
  public final void stateChanged(final ChangeEvent evt) {
    this.frame.updateOrientation();
    this.configuration.setStringProperty("SessionFrame.navTabs.mode",
      this.frame.navTabs.getTitleAt(this.frame.navTabs.getSelectedIndex()));
  }

}
