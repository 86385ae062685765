/*
 * Builds the system tray icon for the main frame. Its popup has a show/hide item, checkboxes for
 * recording, throttling, breakpoints, each supported system proxy and external proxies, and a quit
 * item. Each checkbox gets an item listener that changes its setting and a change listener that
 * ticks it again when the setting changes elsewhere. An instance holds the recording and
 * throttling flags and the measured icon width, which together choose the icon image; listeners
 * update the flags and call buildImage. The static trayHandles keeps what install registered, so
 * uninstall and the balloon methods can reach it, and a non-null value marks the tray as
 * installed.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.macos.SystemListenerHolder;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.win32.Win32ProxyManager;
import com.xk72.charles.win32.Win32Manager;
import com.xk72.charles.gui.lib.HiDpiUtils;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds and installs a {@link java.awt.TrayIcon} in the system tray for the
 * application's main {@link CharlesFrame}.
 */
public final class FrameStateHelper {
  private static final String showLabel = "Show Charles";
  private static final String hideLabel = "Hide Charles";
  private static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.TrayIconUtils");

  /**
   * Null until install succeeds and null again after uninstall. Because it is static and checked
   * first, install adds at most one tray icon per JVM.
   */
  private static volatile TrayHandles trayHandles;

  /**
   * If the measured tray width equals this value, the fallback image is used without scaling.
   */
  private static final int iconSize = 22;

  // Instance Data -----------------------------------------------------------

  boolean recordingOn;
  /**
   * Read by buildImage. Set at install and updated afterwards by the tray state listeners.
   */
  boolean throttlingOn;
  
  /**
   * Tray icon width reported by the platform. It is zero until install measures it, so the first
   * buildImage call uses the unsuffixed folder.
   */
  private int iconWidth;

  // Initialisation ----------------------------------------------------------
  
  private FrameStateHelper() {
  }

  // Static Methods ----------------------------------------------------------

  /**
   * Install a tray icon in the system tray.
   */
  public static void install(CharlesFrame frame) {
    // A second call while installed does nothing, so repeated installs never add a second icon.
    if (trayHandles != null) {
      return;
    }

    // Without tray support nothing is built, and isInstalled stays false.
    if (SystemTray.isSupported()) {
      final CharlesContext ctx = CharlesContext.getInstance();

      // Shared show/hide listener -------------------------------------------

      final FrontActionListener frontListener = new FrontActionListener(frame);

      // Build tray menu -----------------------------------------------------

      try {
        PopupMenu popup = new PopupMenu();

        // Hide menu item ----------------------------------------------------

        final MenuItem mi = new MenuItem();
        mi.addActionListener(new WindowHidingActionListener(frame, frontListener));
        // The label starts as the hide text only when the frame is showing and not iconified. The
        // window, component and macOS listeners below are given this same item.
        if (frame.isShowing() && frame.getState() == Frame.NORMAL)
          mi.setLabel(FrameStateHelper.hideLabel);
        else
          mi.setLabel(FrameStateHelper.showLabel);

        final TrayWindowListener wl = new TrayWindowListener(mi);
        frame.addWindowListener(wl);

        final WindowVisibilityListener ca = new WindowVisibilityListener(mi);
        frame.addComponentListener(ca);

        // Null where MacOSManager is unavailable. It is kept in trayHandles for uninstall.
        final SystemListenerHolder macListener = MacOSManager.isAvailable() ? MacOSManager.getInstance().createSystemListener(new MenuLabelToggleListener(mi)) : null;

        popup.add(mi);
        popup.addSeparator();

        final FrameStateHelper fs = new FrameStateHelper();
        // Recording counts as on whenever the proxy manager has a session.
        fs.recordingOn = ctx.getProxyManager().getSession() != null;
        fs.throttlingOn = ctx.getProxyManager().isThrottlingEnabled();
        // iconWidth is still zero here, so this image comes from the unsuffixed folder and only
        // serves to create the measuring icon.
        final Image iconImage = fs.buildImage();

        // Determine icon width
        final TrayIcon dummy = new TrayIcon(iconImage);
        // The width is read from a throwaway TrayIcon so it is known before the real image is
        // built.
        fs.iconWidth = dummy.getSize().width;

        // The image is built again now that iconWidth is set, so a width-specific or scaled image
        // can be chosen.
        final TrayIcon i = new TrayIcon(fs.buildImage());
        i.setImageAutoSize(true);
        i.setToolTip("Charles Web Debugging Proxy");
        i.addActionListener(frontListener);

        // Recording menu item -------------------------------------------------

        final CheckboxMenuItem recordingCb = new CheckboxMenuItem("Recording");
        recordingCb.setState(fs.recordingOn);
        recordingCb.addItemListener(new RecordingToggleItemListener(ctx, recordingCb, frame));
        popup.add(recordingCb);

        // Throttling menu item ------------------------------------------------

        final CheckboxMenuItem throttlingCb = new CheckboxMenuItem("Throttling");
        throttlingCb.setState(fs.throttlingOn);
        throttlingCb.addItemListener(new ProxyToggleItemListener(ctx, throttlingCb));
        popup.add(throttlingCb);

        // Add listeners for state changes
        ctx.getProxyManager().addChangeListener("recordingSession", new TrayIconStateListener(recordingCb, fs, i));
        ctx.getProxyManager().addChangeListener("throttling", new TrayThrottlingListener(throttlingCb, fs, i));

        // Breakpoints Tool ----------------------------------------------------

        final IBreakpointsTool bt = ctx.getTool(IBreakpointsTool.class);

        final CheckboxMenuItem breakpointsCb = new CheckboxMenuItem("Breakpoints");
        breakpointsCb.addItemListener(new BreakpointsToggleListener(bt, breakpointsCb));
        breakpointsCb.setState(bt.isActive());

        popup.add(breakpointsCb);

        bt.addToolListener(new ToolStateListener(breakpointsCb));

        // -------------------------------------------------------------------

        popup.addSeparator();

        // System proxy settings, each only where supported

        boolean skip = true;
        // skip stays true only if none of the three system proxy items is added. In that case no
        // separator goes before the external proxy item, and the one after the breakpoints item is
        // the only divider.
        if (Win32ProxyManager.isSupported()) {
          final CheckboxMenuItem windowsProxyCb = new CheckboxMenuItem("Windows Proxy");
          windowsProxyCb.setState(Win32ProxyManager.isEnabled());
          windowsProxyCb.addItemListener(new SystemProxyToggleListener(windowsProxyCb));
          Win32ProxyManager.addChangeListener(new WindowsProxyStateListener(windowsProxyCb));

          popup.add(windowsProxyCb);

          skip = false;
        }

        if (MacOSManager.isAvailable()) {
          final CheckboxMenuItem macOsProxyCb = new CheckboxMenuItem("macOS Proxy");
          macOsProxyCb.setState(MacOSManager.getInstance().isEnabled());
          macOsProxyCb.addItemListener(new MacProxyItemListener(macOsProxyCb));
          MacOSManager.getInstance().addChangeListener(new MacProxyStateListener(macOsProxyCb));

          popup.add(macOsProxyCb);

          skip = false;
        }

        if (MozillaProxySettings.isInstalled()) {
          final CheckboxMenuItem mozillaProxyCb = new CheckboxMenuItem("Mozilla Firefox Proxy");
          mozillaProxyCb.setState(MozillaProxySettings.isEnabled());
          mozillaProxyCb.addItemListener(new MozillaProxyItemListener(mozillaProxyCb));
          MozillaProxySettings.addListener(new MenuItemEnabledListener(mozillaProxyCb));

          popup.add(mozillaProxyCb);

          skip = false;
        }

        // Toggle External Proxies ---------------------------------------------

        if (!skip) {
          popup.addSeparator();
        }

        final ExternalProxyConfiguration epc = CharlesContext.getInstance().getConfiguration().getExternalProxyConfiguration();
        final CheckboxMenuItem externalProxyCb = new CheckboxMenuItem("External Proxy Servers");
        externalProxyCb.setState(epc.isEnabled());
        externalProxyCb.addItemListener(new ExternalProxyToggleListener(epc));
        epc.addPropertyChangeListener(new ExternalProxyEnabledListener(externalProxyCb));

        popup.add(externalProxyCb);

        // Handle exit/quit ----------------------------------------------------

        popup.addSeparator();

        // Where MacOSManager is available the item says Quit, and otherwise Exit.
        final MenuItem quitItem = new MenuItem(MacOSManager.isAvailable() ? "Quit Charles" : "Exit Charles");
        quitItem.addActionListener(frame.quitAction);
        popup.add(quitItem);

        // ---------------------------------------------------------------------

        i.setPopupMenu(popup);

        // SystemTray.add throws AWTException when the desktop has no usable tray. The handler
        // below catches it, and trayHandles stays null.
        SystemTray.getSystemTray().add(i);

        // Remember for uninstall
        trayHandles = new TrayHandles(i, wl, ca, macListener);
      }
      catch (AWTException ex) {
        // The failure is logged as a warning and the tray stays uninstalled, so a later install
        // call tries again.
        LOG.log(Level.WARNING, ex.toString(), ex);
      }
    }
  }

  /**
   * Picks the icon for the current flags. It looks first in iconWidth's folder; if that fails and
   * a width is known, it loads the unsuffixed image and scales it unless the width equals
   * iconSize.
   */
  final Image buildImage() {
    Image image = FrameStateHelper.loadIcon(this.recordingOn, this.throttlingOn, this.iconWidth);

    // With iconWidth zero, the first lookup already used the unsuffixed folder, so there is no
    // fallback and null may be returned.
    if (image == null && this.iconWidth != 0) {
      image = FrameStateHelper.loadIcon(this.recordingOn, this.throttlingOn, 0);

      if (image != null && this.iconWidth != 0) {
        if (FrameStateHelper.iconSize != this.iconWidth) {
          // A height of -1 keeps the aspect ratio. On HiDPI the width is doubled, so a 16-pixel
          // tray slot gets a 32-pixel-wide image.
          image = image.getScaledInstance(HiDpiUtils.isHiDpi() ? (this.iconWidth << 1) : this.iconWidth, -1, Image.SCALE_SMOOTH);
        }
      }
    }

    return image;
  }

  /**
   * Tries the ecosystem-specific path first and then the generic one, returning null if neither
   * loads. When the Win32Manager check is false, both paths are identical.
   */
  private static Image loadIcon(final boolean recording, final boolean throttling, final int width) {
    Image image;

    image = HiDpiUtils.getScaledImage(FrameStateHelper.iconPath(recording, throttling, width, true));
    if (image != null) {
      return image;
    }

    image = HiDpiUtils.getScaledImage(FrameStateHelper.iconPath(recording, throttling, width, false));

    return image;
  }

  private static String iconPath(final boolean recording, final boolean throttling, final int width, final boolean ecosystemSpecific) {
    // A width of zero adds no suffix, which selects the base menubar folder.
    final String specialFolderSuffix = width != 0 ? ("" + width) : "";
    // Example: recording on, throttling off, width 16 and the Win32Manager check true gives
    // "/icons/menubarwin16/recording.png". With ecosystemSpecific false it gives
    // "/icons/menubar16/recording.png".
    final String ecosystemSuffix = ecosystemSpecific ? (Win32Manager.isCharlesWin32Loaded() ? "win" : "") : "";

    if (recording) {
      if (throttling) {
        return "/icons/menubar" + ecosystemSuffix + specialFolderSuffix + "/recording_throttling.png";
      }
      else {
        return "/icons/menubar" + ecosystemSuffix + specialFolderSuffix + "/recording.png";
      }
    }
    else {
      if (throttling) {
        return "/icons/menubar" + ecosystemSuffix + specialFolderSuffix + "/recording_off_throttling.png";
      }
      else {
        return "/icons/menubar" + ecosystemSuffix + specialFolderSuffix + "/recording_off.png";
      }
    }
  }

  /**
   * Removes the icon and detaches the window and component listeners that install stored, then
   * clears trayHandles so install can run again. Does nothing when not installed.
   */
  public static void uninstall(CharlesFrame frame) {
    if (trayHandles != null) {
      SystemTray.getSystemTray().remove(trayHandles.icon);
      frame.removeWindowListener(trayHandles.windowListener);
      frame.removeComponentListener(trayHandles.componentListener);
      if (MacOSManager.isAvailable()) {
        // Passes the held macOS listener to setSystemListener. It is null if MacOSManager was
        // unavailable at install.
        MacOSManager.getInstance().setSystemListener(trayHandles.macListener);
      }
      trayHandles = null;
    }
  }

  public static boolean isInstalled() {
    return trayHandles != null;
  }

  // Show tray icon messages ---------------------------------------------------

  private static void showError(String title, String msg) {
    FrameStateHelper.showBalloon(title, msg, TrayIcon.MessageType.ERROR);
  }

  /**
   * Goes through showBalloon, so nothing is displayed until install has succeeded.
   */
  public static void showWarning(String title, String msg) {
    FrameStateHelper.showBalloon(title, msg, TrayIcon.MessageType.WARNING);
  }

  /**
   * Same path as showWarning, with the INFO message type.
   */
  public static void showNotification(String title, String msg) {
    FrameStateHelper.showBalloon(title, msg, TrayIcon.MessageType.INFO);
  }

  private static void showBalloon(String title, String msg, TrayIcon.MessageType type) {
    // Balloons need an installed icon and are skipped wherever MacOSManager is available.
    if (trayHandles == null || MacOSManager.isAvailable())
      return;

    trayHandles.icon.displayMessage(title, msg, type);
  }
}
