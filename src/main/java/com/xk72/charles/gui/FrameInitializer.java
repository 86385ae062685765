/*
 * Runnable that applies the configured display font and font size, then builds the main frame and
 * stores it on the Main instance. The font step runs first, so the frame is constructed after the
 * font settings are in place.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.UIUtils;

final class FrameInitializer implements Runnable {
  private CharlesContext context;
  private Main mainClass;

  FrameInitializer(Main main, CharlesContext context) {
    mainClass = main;
    this.context = context;
  }

  @Override
  public final void run() {
    UserInterfaceConfiguration userInterfaceConfiguration = context.getConfiguration().getUserInterfaceConfiguration();
    UIUtils.applyFontSettings(userInterfaceConfiguration.getDisplayFont(), userInterfaceConfiguration.getDisplayFontSize());
    mainClass.frame = new CharlesFrame(context);
  }
}
