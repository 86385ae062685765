/*
 * Starts the application with a Swing front end, or defers to the superclass at each hook when
 * headless. Each hook hands its GUI work to the event thread through a small task object. The
 * splash is created at startup, the frame is prepared when the context is ready, and
 * applyStartupSettings closes the splash and then initialises the frame. Static bridges let those
 * tasks reach the superclass versions of applyStartupSettings and openFiles.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.UIUtils;

import java.util.List;

import javax.swing.SwingUtilities;

public class Main extends com.proxy.charles.Main {
  private static String[] helpUnused;

  static {
    String[] names = {
      "Charles Small",
      "Charles Default",
      "Charles Medium",
      "Charles Large"
    };
  }

  CharlesFrame frame;

  public static void main(String[] args) {
    Main main = new Main();
    main.start(args);
  }

  @Override
  protected final CharlesContext createContext() {
    // Headless runs keep the superclass context; otherwise a GUI context is created, which the
    // later hooks obtain through getGUIInstance.
    if (headless) {
      return super.createContext();
    }
    else {
      return new CharlesGUIContext();
    }
  }

  @Override
  protected final void onStartup() {
    if (!headless) {
      CharlesGUIContext ctx = CharlesGUIContext.getGUIInstance();
      UIUtils.runOnEventDispatchThread(new SplashCreator(ctx));
    }
    else {
      super.onStartup();
    }
  }

  @Override
  protected final void onContextReady(CharlesContext context) {
    if (!headless) {
      UIUtils.runOnEventDispatchThread(new FrameInitializer(this, context));
    }
    else {
      super.onContextReady(context);
    }
  }

  @Override
  protected final void applyStartupSettings(CharlesContext context) {
    if (!headless) {
      CharlesGUIContext ctx = CharlesGUIContext.getGUIInstance();
      // Both tasks go through invokeLater in this order, so the splash closes before the frame is
      // initialised and the superclass settings run.
      SwingUtilities.invokeLater(new FrameCreator(ctx));
      SwingUtilities.invokeLater(new InitUiTask(this, context));
    }
    else {
      super.applyStartupSettings(context);
    }
  }

  @Override
  protected final void checkRegistration() {
    if (!headless) {
      UIUtils.runOnEventDispatchThread(new RegistrationStatusTask(this));

      try {
        // Holds the startup thread for half a second after the registration task is handed to the
        // event thread.
        Thread.sleep(500);
      }
      catch (InterruptedException e) {
      }
    }
    else {
      super.checkRegistration();
    }
  }

  @Override
  protected final void showSharewareNotice() {
    if (!headless) {
      CharlesGUIContext ctx = CharlesGUIContext.getGUIInstance();
      SplashWindow splashWindow = ctx.getSplashWindow();
      UIUtils.runOnEventDispatchThread(new SplashStatusTask(this, splashWindow));
      splashWindow.executeDelay();
    }
    else {
      super.showSharewareNotice();
    }
  }

  @Override
  protected final void openFiles(CharlesContext context, List<String> fileNames) {
    // Unlike the other hooks, this one has no headless branch and always defers to the event
    // thread.
    SwingUtilities.invokeLater(new MainTask(this, context, fileNames));
  }

  // Lets the startup tasks run the superclass behaviour
  static void callSuperApplyStartupSettings(Main main, CharlesContext context) {
    main.superApplyStartupSettings(context);
  }

  static void callSuperOpenFiles(Main main, CharlesContext context, List<String> fileNames) {
    main.superOpenFiles(context, fileNames);
  }

  /**
   * Calls on super work only inside this class, so these private wrappers exist for the static
   * bridges above to forward to.
   */
  private void superApplyStartupSettings(CharlesContext context) {
    super.applyStartupSettings(context);
  }

  private void superOpenFiles(CharlesContext context, List<String> fileNames) {
    super.openFiles(context, fileNames);
  }
}
