package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;

/**
 * Defers Main.callSuperOpenFiles so it can run on another thread or later.
 */
final class MainTask implements Runnable {

  private CharlesContext context;
  private java.util.List list;
  private Main main;

  MainTask(Main main, CharlesContext context, java.util.List list) {
    this.main = main;
    this.context = context;
    this.list = list;
  }

  @Override
  public final void run() {
    Main.callSuperOpenFiles(main, context, list);
  }
}
