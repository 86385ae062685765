/*
 * Builds and runs the application's main window. The constructor creates the error log and active
 * connections frames, the shared actions, the tabbed desktop and the listeners on the context,
 * file manager and configuration, and stores itself in the static instance at once. init() must be
 * called afterwards to add the menus, toolbar and status bar, attach the status and tool
 * listeners, restore the bounds and show the window. Helper classes in the package reach the
 * package-private fields and the callbacks such as selectedFrameChanged, which points the
 * registry's shared menu actions at whichever content frame the desktop selects.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.GuiFileManager;
import com.proxy.charles.ProxyManager;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.frames.ActiveConnectionsFrame;
import com.xk72.charles.gui.frames.ErrorLogFrame;
import com.xk72.charles.gui.frames.LogFrame;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.TabbedDesktopPane;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.HelpMenu;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.gui.menus.ToolsMenu;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.settings.ACLSettingsPanel;
import com.xk72.charles.gui.settings.ExternalProxySettingsPanel;
import com.xk72.charles.gui.settings.PromptsSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.settings.StartupSettingsPanel;
import com.xk72.charles.gui.settings.UISettingsPanel;
import com.xk72.charles.gui.settings.ViewersSettingsPanel;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.macos.gui.AppWindowSupport;
import com.xk72.charles.model.Session;
import com.xk72.charles.tools.lib.CharlesTool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The main window: menu bar, toolbar, the desktop that holds the session and other content frames,
 * and the status bar with its indicators. There is only one, reached through getInstance().
 */
public class CharlesFrame extends JFrame {
  /**
   * Assigned at the start of the constructor rather than in init, so getInstance succeeds before
   * the menus and status bar exist; constructing a second frame replaces the first here.
   */
  private static CharlesFrame instance;

  /**
   * Package-private so the frame's helper classes can reach it; onRecordingSessionChanged reads
   * desktop the same way.
   */
  final CharlesContext ctx;
  final TabbedDesktopPane desktop;
  private final GUIActionRegistry actionSwitchboard;
  /**
   * The frame last passed to selectedFrameChanged, or null; the Window menu disables the item for
   * this frame.
   */
  private ContentFrame selectedFrame;

  private JMenuBar menuBar;
  private JMenu helpMenu;

  private final ErrorLogFrame errorLogFrame;
  private final ActiveConnectionsFrame activeConnectionsFrame;

  /**
   * These labels stay null until init calls createStatusBar, so status, updateLayout and anything
   * that writes to them must run after init.
   */
  JLabel statusLabel;
  StatusPanelLabel throttlingIndicatorLabel;
  StatusPanelLabel unstableIndicatorLabel;
  StatusPanelLabel recordingIndicatorLabel;
  StatusPanelLabel memoryIndicatorLabel;
  StatusPanelLabel webInterfaceIndicatorLabel;
  StatusPanelLabel debugLoggingLabel;

  public final Action quitAction;
  public final Action newSessionAction;
  public final Action aboutCharlesAction;
  public final Action preferencesAction;
  public final Action recordingSettingsAction;
  public final Action sslSettingsAction;
  public final Action proxySettingsAction;
  public final Action accessControlSettingsAction;
  public final Action remoteControlSettingsAction;
  public final Action externalProxySettingsAction;

  public CharlesFrame(CharlesContext ctx) {
    // A non-null version name is appended after a space; a null one leaves the plain title.
    super("Web Debugging Proxy" + (ctx.getVersionName() != null ? " " + ctx.getVersionName() : ""));
    this.ctx = ctx;
    instance = this;

    // With DO_NOTHING_ON_CLOSE Swing neither hides nor disposes the frame when the user closes it,
    // so any reaction is left to the window listeners.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    // The error log is made first so that it collects output from here on.
    errorLogFrame = new ErrorLogFrame();
    errorLogFrame.attachToStdOutAndErr();
    // Active Connections hears of every connection from the start, whether or not it is shown.
    activeConnectionsFrame = new ActiveConnectionsFrame();
    ctx.getProxyManager().addProxyListener(activeConnectionsFrame.getListener());

    // The label follows the platform's wording, and the File menu adds this item only when
    // MacOSManager is not available.
    quitAction = new AbstractAction(MacOSManager.isAvailable() ? "Quit" : "Exit") {
      public void actionPerformed(ActionEvent e) {
        CharlesFrame.this.ctx.exit(0, false);
      }
    };
    newSessionAction = new NewSessionAction(this, "New Session", "Start a new Session and record into it");
    aboutCharlesAction = new AbstractAction("About") {
      public void actionPerformed(ActionEvent e) {
        // The title already carries the version name, and the Java version and vendor come from
        // the standard system properties.
        ExtendedJOptionPane.showAlert(CharlesFrame.this, getTitle() + "\n\nJava " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")", "About", JOptionPane.INFORMATION_MESSAGE);
      }
    };
    preferencesAction = new CharlesShowDialogAction("Preferences\u2026") {
      public Window createDialog(ActionEvent e) {
        // The dialog is built anew on each use and its four panels are shown in the order listed.
        return new SettingsDialog(CharlesFrame.this, "Preferences", new SettingsPanel[] { new UISettingsPanel(), new StartupSettingsPanel(), new PromptsSettingsPanel(), new ViewersSettingsPanel() });
      }
    };
    recordingSettingsAction = new ShowRecordingSettingsAction(this, "Recording Settings\u2026");
    sslSettingsAction = new ShowSSLProxyingSettingsAction(this, "SSL Proxying Settings\u2026");
    proxySettingsAction = new ShowProxySettingsAction(this, "Proxy Settings\u2026");
    accessControlSettingsAction = new CharlesShowDialogAction("Access Control Settings\u2026") {
      public Window createDialog(ActionEvent e) {
        return new SettingsDialog(CharlesFrame.this, "Access Control Settings", new ACLSettingsPanel());
      }
    };
    externalProxySettingsAction = new CharlesShowDialogAction("External Proxy Settings\u2026") {
      public Window createDialog(ActionEvent e) {
        return new SettingsDialog(CharlesFrame.this, "External Proxy Settings", new ExternalProxySettingsPanel());
      }
    };
    // The web interface is not part of this build: its item is shown disabled and its indicator
    // stays hidden.
    remoteControlSettingsAction = new AbstractAction("Web Interface Settings\u2026") {
      public void actionPerformed(ActionEvent e) {
      }
    };
    remoteControlSettingsAction.setEnabled(false);

    // The menus built in init and selectedFrameChanged both take their shared actions from this
    // registry.
    actionSwitchboard = new GUIActionRegistry(this);

    desktop = new TabbedDesktopPane(javax.swing.JTabbedPane.TOP);
    desktop.addChangeListener(new DesktopChangeListener(this));

    addWindowListener(new MainWindowListener(this));
    ctx.addListener(new FrameCloseHandler(this));
    ctx.getFileManager().addObserver(new SessionFrameFactory(this));
    ctx.getConfiguration().getUserInterfaceConfiguration().addPropertyChangeListener("showTrayIcon", new FrameStateListener(this));

    // The cast requires the macOS manager to implement AppWindowSupport; other platforms skip this
    // step.
    if (MacOSManager.isAvailable()) {
      ((AppWindowSupport) MacOSManager.getInstance()).installHandlers(this);
    }
  }

  /**
   * Restores the window bounds, shows the window and starts what runs alongside it.
   */
  public void init() {
    // The menus, toolbar and tool listeners need the tools, which the context loads when it starts,
    // after the frame is constructed.
    menuBar = new JMenuBar();
    UIUtils.styleMenuBar(menuBar);
    menuBar.add(createFileMenu());
    menuBar.add(createEditMenu());
    // The view menu is fetched before the reset; selectedFrameChanged does the same reset each
    // time the selection changes, but here no frame is selected yet.
    JMenu viewMenu = actionSwitchboard.getMenu("view");
    actionSwitchboard.resetActions();
    menuBar.add(viewMenu);
    menuBar.add(new ProxyMenu("Proxy", this));
    menuBar.add(new ToolsMenu("Tools", this));
    menuBar.add(createWindowMenu());
    helpMenu = new HelpMenu("Help", this);
    menuBar.add(helpMenu);
    // Styling runs once over the finished bar, so recreateHelpMenu has to style its replacement
    // Help menu itself.
    for (int i = 0; i < menuBar.getMenuCount(); i++) {
      UIUtils.styleMenu(menuBar.getMenu(i));
    }
    setJMenuBar(menuBar);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(new ToolbarHost().createToolBar(this), BorderLayout.NORTH);
    getContentPane().add(desktop.getComponent(), BorderLayout.CENTER);
    // createStatusBar must run before the listeners below and before updateLayout, which write to
    // its labels.
    getContentPane().add(createStatusBar(), BorderLayout.SOUTH);

    // These listeners write to the status bar and the labels created with it.
    ProxyManager proxyManager = ctx.getProxyManager();
    proxyManager.addChangeListener(new FrameStatusChangeListener(this));
    proxyManager.addProxyListener(new ProxyStatusListener(this));

    StartupConfiguration startupConfiguration = ctx.getConfiguration().getStartupConfiguration();
    startupConfiguration.addPropertyChangeListener("loggingLevel", new LogLevelListener(this));
    UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
    userInterfaceConfiguration.addPropertyChangeListener("showMemoryUsage", new MemoryIndicatorListener(this));
    userInterfaceConfiguration.addPropertyChangeListener("alwaysOnTop", new FrameRefreshListener(this));
    // A restored profile replaces the whole user interface configuration.
    ctx.getConfiguration().addPropertyChangeListener("userInterfaceConfiguration", new FrameRefreshListener(this));

    // One listener serves every tool, proxy tools first and user tools after; null entries are
    // skipped, and tools that appear later are not listened to.
    FrameToolListener toolListener = new FrameToolListener(this);
    List<CharlesTool> tools = new ArrayList<CharlesTool>(ctx.getProxyTools());
    tools.addAll(ctx.getUserTools());
    for (CharlesTool tool : tools) {
      if (tool != null) tool.addToolListener(toolListener);
    }

    // Saved bounds are reused only if they overlap the usable screen area, so a window saved on a
    // screen that is gone is not restored off-screen.
    Rectangle bounds = startupConfiguration.getMainWindow();
    Rectangle screen = getScreenBounds();
    if (bounds != null && screen.intersects(bounds)) {
      setBounds(bounds);
    }
    else {
      // Default size is 1024 by 768, capped by the screen: on a 1280 by 720 usable area the window
      // becomes 1024 by 720, centred.
      setSize(Math.min(1024, screen.width), Math.min(768, screen.height));
      setLocationRelativeTo(null);
    }
    if (startupConfiguration.isMaximised()) {
      // OR-ing keeps the other state bits while adding both maximised directions.
      setExtendedState(getExtendedState() | Frame.MAXIMIZED_BOTH);
    }
    if (MacOSManager.isAvailable()) {
      MacOSManager.getInstance().configureWindow(this, startupConfiguration);
    }

    // Applies the UI settings once the status bar exists, since updateLayout sets the memory
    // label's visibility.
    updateLayout();
    setVisible(true);

    MemoryMonitorThread memoryMonitor = new MemoryMonitorThread(this);
    // As a daemon thread the monitor does not keep the JVM running after the other threads end.
    memoryMonitor.setDaemon(true);
    memoryMonitor.start();

    if (startupConfiguration.isNewSession()) {
      // The start-up new session goes through the same action as the menu, with a synthetic event
      // whose source is this frame, after the window is visible.
      newSessionAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }
  }

  // Static accessors --------------------------------------------------------

  public static CharlesFrame getInstance() {
    // Callers without a main frame, as in headless mode, get NoCharlesFrameException instead of a
    // null.
    if (instance == null) throw new NoCharlesFrameException();
    return instance;
  }

  /**
   * This and the three accessors below are aliases that all return getInstance().
   */
  public static CharlesFrame getMainFrame() {
    return getInstance();
  }

  public static CharlesFrame getFrame() {
    return getInstance();
  }

  public static CharlesFrame getCurrent() {
    return getInstance();
  }

  public static CharlesFrame getCharlesFrame() {
    return getInstance();
  }

  /**
   * The usable bounds of the screen the main window is on, or of the default screen.
   */
  public static Rectangle getScreenBounds() {
    // The usable area is the screen's bounds minus its insets: a 1920 by 1080 screen at 0,0 with a
    // 40-pixel bottom inset yields 0,0,1920,1040.
    if (instance != null && instance.getGraphicsConfiguration() != null) {
      Rectangle bounds = instance.getGraphicsConfiguration().getBounds();
      java.awt.Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(instance.getGraphicsConfiguration());
      return new Rectangle(bounds.x + insets.left, bounds.y + insets.top, bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
    }
    // Before any frame exists the default screen's maximum window bounds are used.
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
  }

  // Frames ------------------------------------------------------------------

  public GUIActionRegistry getActionSwitchboard() {
    return actionSwitchboard;
  }

  public ContentFrame getSelectedFrame() {
    return selectedFrame;
  }

  /**
   * Matches by identity on the session and returns the first SessionFrame found, or null; other
   * AbstractSessionFrame types are not considered.
   */
  public SessionFrame findSessionFrame(Session session) {
    for (ContentFrame frame : desktop.getFrames()) {
      if (frame instanceof SessionFrame && ((SessionFrame) frame).getSession() == session) {
        return (SessionFrame) frame;
      }
    }
    return null;
  }

  public void addFrame(ContentFrame frame) {
    desktop.addFrame(frame);
    desktop.selectFrame(frame);
  }

  /**
   * Shows the frame, adding it to the desktop when it is not there yet, and brings the window
   * forward.
   */
  public void bringToFront(ContentFrame frame) {
    // The containment check keeps a frame from being added to the desktop twice.
    if (desktop.getFrames().contains(frame)) {
      desktop.selectFrame(frame);
    }
    else {
      addFrame(frame);
    }
    bringToFront();
  }

  public void bringToFront() {
    if (!isVisible()) setVisible(true);
    // Only the ICONIFIED bit is cleared, so a minimised maximised window comes back maximised.
    if ((getExtendedState() & Frame.ICONIFIED) != 0) {
      setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
    }
    toFront();
    if (MacOSManager.isAvailable()) {
      ((AppWindowSupport) MacOSManager.getInstance()).requestForeground(false);
    }
  }

  /**
   * The desktop's selection changed: the shared menu actions are pointed at the new frame.
   */
  void selectedFrameChanged(ContentFrame frame) {
    // The old value is kept for the property change event fired at the end.
    ContentFrame old = selectedFrame;
    selectedFrame = frame;
    // Resetting first means actions switched by the previous frame do not linger; with no frame
    // selected they stay reset.
    actionSwitchboard.resetActions();
    if (frame != null) {
      frame.switchActions(actionSwitchboard);
    }
    // Swing fires nothing when old and new are the same non-null frame.
    firePropertyChange("selectedFrame", old, frame);
  }

  /**
   * Session frames mark the recording session in their title, so both the old and the new
   * recording session's frames are renamed.
   */
  static void onRecordingSessionChanged(CharlesFrame frame, Session newSession, Session oldSession) {
    for (ContentFrame f : frame.desktop.getFrames()) {
      if (f instanceof AbstractSessionFrame) {
        Session session = ((AbstractSessionFrame) f).getSession();
        // The null check keeps frames without a session from being renamed when one side is null,
        // as when recording first starts and oldSession is null.
        if (session != null && (session == newSession || session == oldSession)) {
          ((AbstractSessionFrame) f).updateName();
        }
      }
    }
  }

  // Status ------------------------------------------------------------------

  public void status(String text) {
    // Swing components are updated on the event thread; calls from other threads are queued there,
    // so their text shows up slightly later, in the order queued.
    if (SwingUtilities.isEventDispatchThread()) {
      statusLabel.setText(text);
    }
    else {
      SwingUtilities.invokeLater(new StatusTextUpdater(this, text));
    }
  }

  /**
   * Puts a message for the user on the status line and, while the window is not showing, in a
   * tray notification.
   */
  public void sendStatusMessage(String message) {
    status(message);
    // While the window is hidden the status line cannot be seen, so the message is also passed to
    // FrameStateHelper.showWarning.
    if (!isShowing()) {
      FrameStateHelper.showWarning(getTitle(), message);
    }
  }

  boolean isDebugLevel(Level level) {
    // Lower Level values are finer, so any level at or below debugLevel counts as debug; if
    // debugLevel were FINE (500), FINEST (300) would count and INFO (800) would not, and null
    // never counts.
    return level != null && level.intValue() <= LogFrame.debugLevel.intValue();
  }

  void onToolActivated(CharlesTool tool) {
    ctx.status(tool.getName() + " enabled");
  }

  void onToolDeactivated(CharlesTool tool) {
    ctx.status(tool.getName() + " disabled");
  }

  /**
   * Applies the user interface settings the window follows: always on top, the tray icon and the
   * memory indicator.
   */
  void updateLayout() {
    UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
    // Each setting is applied from the current configuration, so calling this again after a change
    // brings the window in line.
    setAlwaysOnTop(userInterfaceConfiguration.isAlwaysOnTop());
    if (userInterfaceConfiguration.isShowTrayIcon()) {
      FrameStateHelper.install(this);
    }
    else {
      FrameStateHelper.uninstall(this);
    }
    memoryIndicatorLabel.setVisible(userInterfaceConfiguration.isShowMemoryUsage());
    // Validation re-lays out the status bar after the memory label's visibility may have changed.
    getContentPane().validate();
  }

  /**
   * Rebuilds the Help menu, whose first items depend on the registration state.
   */
  public void recreateHelpMenu() {
    // The new menu goes back at the old index so the menu order is kept.
    int index = menuBar.getComponentIndex(helpMenu);
    menuBar.remove(helpMenu);
    helpMenu = new HelpMenu("Help", this);
    UIUtils.styleMenu(helpMenu);
    menuBar.add(helpMenu, index);
    // Revalidate and repaint make the replaced menu appear without waiting for another layout.
    menuBar.revalidate();
    menuBar.repaint();
  }

  // Construction ------------------------------------------------------------

  private static KeyStroke shortcut(int key) {
    // getMenuShortcutKeyMaskEx gives Command on macOS and Ctrl on other platforms.
    return KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
  }

  private static KeyStroke shiftShortcut(int key) {
    return KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);
  }

  private JMenu createFileMenu() {
    JMenu menu = new JMenu("File");
    menu.setMnemonic('f');
    menu.add(newSessionAction).setAccelerator(shortcut(KeyEvent.VK_N));
    // Open and Import come only from a GuiFileManager, so other file managers leave them out of
    // the menu.
    if (ctx.getFileManager() instanceof GuiFileManager) {
      GuiFileManager fileManager = (GuiFileManager) ctx.getFileManager();
      menu.add(fileManager.openSessionAction).setAccelerator(shortcut(KeyEvent.VK_O));
      menu.add(fileManager.importFilesAction).setAccelerator(shortcut(KeyEvent.VK_I));
    }
    menu.addSeparator();
    // Save, Save As, Close and Export are registry actions, so they act on whatever frame
    // selectedFrameChanged last switched in.
    menu.add(actionSwitchboard.getAction("save")).setAccelerator(shortcut(KeyEvent.VK_S));
    menu.add(actionSwitchboard.getAction("saveas")).setAccelerator(shiftShortcut(KeyEvent.VK_S));
    menu.add(actionSwitchboard.getAction("close")).setAccelerator(shortcut(KeyEvent.VK_W));
    menu.addSeparator();
    menu.add(actionSwitchboard.getAction("export")).setAccelerator(shortcut(KeyEvent.VK_E));
    // On macOS Quit and Preferences live in the application menu.
    if (!MacOSManager.isAvailable()) {
      menu.addSeparator();
      menu.add(quitAction).setAccelerator(shortcut(KeyEvent.VK_Q));
    }
    return menu;
  }

  private JMenu createEditMenu() {
    JMenu menu = new JMenu("Edit");
    menu.setMnemonic('e');
    menu.add(actionSwitchboard.getAction("find")).setAccelerator(shortcut(KeyEvent.VK_F));
    menu.add(actionSwitchboard.getAction("findNext")).setAccelerator(shortcut(KeyEvent.VK_G));
    menu.add(actionSwitchboard.getAction("findPrevious")).setAccelerator(shiftShortcut(KeyEvent.VK_G));
    menu.addSeparator();
    menu.add(actionSwitchboard.getAction("clear"));
    if (!MacOSManager.isAvailable()) {
      menu.addSeparator();
      menu.add(preferencesAction).setAccelerator(shortcut(KeyEvent.VK_COMMA));
    }
    return menu;
  }

  /**
   * The Window menu lists the fixed windows, then every open frame; it is rebuilt each time it
   * opens.
   */
  private JMenu createWindowMenu() {
    // Final so the menu listener can rebuild this same menu.
    final JMenu menu = new JMenu("Window");
    menu.setMnemonic('w');
    menu.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent e) {
        // Emptied and refilled on every opening so frame titles and the enabled state match the
        // desktop at that moment.
        menu.removeAll();
        menu.add(new AbstractAction("Active Connections") {
          public void actionPerformed(ActionEvent e) {
            bringToFront(activeConnectionsFrame);
          }
        });
        menu.add(new AbstractAction("Error Log") {
          public void actionPerformed(ActionEvent e) {
            bringToFront(errorLogFrame);
          }
        });
        if (MacOSManager.isAvailable()) {
          menu.addSeparator();
          // The window action takes Ctrl plus the menu shortcut key plus F.
          menu.add(MacOSManager.getInstance().createWindowAction(CharlesFrame.this)).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.CTRL_DOWN_MASK));
        }
        List<ContentFrame> frames = desktop.getFrames();
        if (!frames.isEmpty()) {
          menu.addSeparator();
          for (final ContentFrame frame : frames) {
            JMenuItem item = menu.add(new AbstractAction(frame.getTitle()) {
              public void actionPerformed(ActionEvent e) {
                bringToFront(frame);
              }
            });
            // The selected frame's item is disabled since that frame is already in front.
            item.setEnabled(frame != selectedFrame);
          }
        }
      }

      public void menuDeselected(MenuEvent e) {
      }

      public void menuCanceled(MenuEvent e) {
      }
    });
    return menu;
  }

  private JComponent createStatusBar() {
    JPanel statusBar = new JPanel(new BorderLayout());
    statusBar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

    statusLabel = new StatusPanelLabel(" ", true);
    // A zero minimum width lets long status text be squeezed instead of forcing the status bar
    // wider, while the height stays that of one line.
    statusLabel.setMinimumSize(new Dimension(0, statusLabel.getPreferredSize().height));
    statusBar.add(statusLabel, BorderLayout.CENTER);

    JPanel indicators = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
    indicators.setOpaque(false);

    ProxyManager proxyManager = ctx.getProxyManager();

    webInterfaceIndicatorLabel = indicator(indicators, "Web Interface", false);
    // Debug Logging starts visible only when the configured logging level counts as debug under
    // isDebugLevel.
    debugLoggingLabel = indicator(indicators, "Debug Logging", isDebugLevel(ctx.getConfiguration().getStartupConfiguration().getLoggingLevel()));
    debugLoggingLabel.setToolTipText("Double-click to turn debug logging off");
    debugLoggingLabel.addMouseListener(new LoggingLevelMouseListener(this));
    unstableIndicatorLabel = indicator(indicators, "Unstable", false);
    // Unstable starts hidden but is drawn prominently whenever shown.
    unstableIndicatorLabel.setProminent(true);
    throttlingIndicatorLabel = indicator(indicators, "Throttling", proxyManager.isThrottlingEnabled());
    // Recording is visible when the proxy already has a session at start-up.
    recordingIndicatorLabel = indicator(indicators, "Recording", proxyManager.getSession() != null);
    // The memory label is built directly rather than through indicator, so it is not etched and
    // its visibility is left to updateLayout.
    memoryIndicatorLabel = new StatusPanelLabel(" ", true);
    memoryIndicatorLabel.setToolTipText("Click to free unused memory");
    memoryIndicatorLabel.addMouseListener(new GcMouseListener(this));
    indicators.add(memoryIndicatorLabel);

    statusBar.add(indicators, BorderLayout.EAST);
    return statusBar;
  }

  /**
   * Each label is etched, starts with the given visibility and is appended, so indicators appear
   * left to right in the order created.
   */
  private static StatusPanelLabel indicator(JPanel panel, String text, boolean visible) {
    StatusPanelLabel label = new StatusPanelLabel(text, true);
    label.setEtched(true);
    label.setVisible(visible);
    panel.add(label);
    return label;
  }
}
