/*
 * GUI flavour of the application context: it routes errors, info, status and option prompts to
 * Swing dialogs and the status bar, and sets up the GUI-only session helpers. initSessionState
 * creates the category highlighter and focus manager from the configuration and registers
 * listeners so later configuration changes reach them. Dialog requests are wrapped in runnables
 * that run on the event dispatch thread and share the splash window field with this context.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.GuiFileManager;
import com.proxy.charles.SessionStore;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.extension.ExtensionPointFactory;
import com.xk72.charles.gui.actions.SelectedSessionAction;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.ssl.CertificateStorePasswordProviderWithGUI;
import com.xk72.charles.gui.ssl.PKCS12CertificateLoaderWithGUI;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public final class CharlesGUIContext extends CharlesContext {

  private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.CharlesGUIContext");
  /**
   * Read by the dialog runnables, which hide it while a dialog is up; may be null.
   */
  SplashWindow splashWindow;
  private final Object optionsLock = new Object();
  com.xk72.charles.gui.session.CategoryHighlighter categorySession;
  com.xk72.charles.gui.session.FocusManager focusSession;

  /**
   * Casts the shared base-class instance, so it throws ClassCastException if the running context
   * is not the GUI one.
   */
  public static CharlesGUIContext getGUIInstance() {
    return (CharlesGUIContext)instance;
  }

  final void showSplash() {
    // Unlike createFrame, this goes through UIUtils rather than always queueing with invokeLater.
    UIUtils.runOnEventDispatchThread(new SplashCreator(this));
  }

  final void createFrame() {
    SwingUtilities.invokeLater(new FrameCreator(this));
  }

  final SplashWindow getSplashWindow() {
    return splashWindow;
  }

  @Override
  protected final void initSessionState() {
    // The base state is set up first so getConfiguration below returns a usable configuration.
    super.initSessionState();
    CharlesConfiguration configuration = getConfiguration();
    categorySession = new com.xk72.charles.gui.session.CategoryHighlighter();
    categorySession.setConfiguration(configuration.getCategoryConfiguration());
    // Later replacements of the category configuration are pushed to the highlighter by this
    // listener.
    configuration.addPropertyChangeListener("categoryConfiguration", new CategoryConfigListener(this));
    focusSession = new com.xk72.charles.gui.session.FocusManager();
    focusSession.setHosts(configuration.getFocusConfiguration().getHosts());
    configuration.addPropertyChangeListener("focusConfiguration", new FocusHostsListener(this));
  }

  @Override
  protected final ExtensionPointFactory createActionProvider() {
    return new SelectedSessionAction();
  }

  @Override
  protected final void initCertificateLoaders() {
    registerCertificateLoaders(new CertificateStorePasswordProviderWithGUI(), new PKCS12CertificateLoaderWithGUI());
  }

  @Override
  public final void activate() {
    try {
      // When no frame exists the exception is logged as a warning and activation does nothing.
      CharlesFrame frame = CharlesFrame.getCurrent();
      frame.bringToFront();
    } catch (NoCharlesFrameException e) {
      logger.warning("No CharlesFrame found in activate()");
    }
  }

  @Override
  public final void error(String title, String message, Throwable throwable) {
    UIUtils.runOnEventDispatchThread(new ErrorDialogRunnable(this, message, throwable, title));
  }

  @Override
  public final void info(String title, String message) {
    UIUtils.runOnEventDispatchThread(new InfoDialogRunnable(this, message, title));
  }

  @Override
  public final void status(String status) {
    // Queued with invokeLater, so the caller never waits for the status bar to update.
    SwingUtilities.invokeLater(new StatusUpdater(this, status));
  }

  @Override
  public final int options(String title, String message, String notification, int optionType, String[] options, String initialValue) {
    // Serialises callers so only one option prompt is requested at a time.
    synchronized(optionsLock) {
      // Each call gets its own one-slot array for the runnable to write the chosen index into; it
      // starts at 0.
      int[] result = new int[1];
      UIUtils.runOnEventDispatchThread(new OptionDialogRunnable(this, notification, result, message, title, optionType, options, initialValue));
      // Holds whatever the runnable wrote by the time runOnEventDispatchThread returned.
      return result[0];
    }
  }

  public final com.xk72.charles.gui.session.CategoryHighlighter getHighlightManager() {
    return categorySession;
  }

  public final com.xk72.charles.gui.session.FocusManager getFocusManager() {
    return focusSession;
  }

  @Override
  protected final SessionStore createServices() {
    return new GuiFileManager();
  }
}
