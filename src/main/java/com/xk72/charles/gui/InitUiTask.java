/*
 * Initialises the main frame, then registers a font listener on the "userInterfaceConfiguration"
 * property, then runs the superclass startup settings through Main's static bridge.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;

final class InitUiTask implements Runnable {
  private CharlesContext context;
  private Main main;

  InitUiTask(Main main, CharlesContext context) {
    this.main = main;
    this.context = context;
  }

  public final void run() {
    main.frame.init();
    context.getConfiguration().addPropertyChangeListener("userInterfaceConfiguration", new FontChangeListener(this));
    Main.callSuperApplyStartupSettings(main, context);
  }
}
