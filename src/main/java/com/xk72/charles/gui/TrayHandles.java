package com.xk72.charles.gui;

import com.xk72.charles.macos.SystemListenerHolder;

import java.awt.TrayIcon;
import java.awt.event.ComponentAdapter;
import java.awt.event.WindowAdapter;

/**
 * Keeps what install registered so uninstall can detach the same listener instances. macListener
 * is null where MacOSManager is unavailable.
 */
final class TrayHandles {
  public final TrayIcon icon;
  public final WindowAdapter windowListener;
  public final ComponentAdapter componentListener;
  public final SystemListenerHolder macListener;

  public TrayHandles(final TrayIcon icon, final WindowAdapter wl, final ComponentAdapter cl, final SystemListenerHolder macListener) {
    this.icon = icon;
    this.windowListener = wl;
    this.componentListener = cl;
    this.macListener = macListener;
  }
}
