/*
 * Entry point of the breakpoint tool: supplies a BreakpointsFilter as its filter, the settings
 * page and configuration class, and location select and deselect for menus. scheduleBreakpoint
 * passes each hit to the Swing event thread, where OpenBreakpointTask adds it to the shared frame,
 * creating a new frame when none is open.
 */
package com.xk72.charles.tools.breakpoints;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.AbstractFilterTool;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.LocationSelectingTool;
import com.xk72.net.CategoryMatcher;
import com.xk72.net.Location;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class BreakpointsTool extends AbstractFilterTool implements LocationSelectingTool, IBreakpointsTool {
  /**
   * Shared with OpenBreakpointTask, which reuses this frame while it is open and replaces it once
   * closed; it stays null until the first hit is opened.
   */
  BreakpointsFrame frame;

  public BreakpointsTool() {
    super(CharlesContext.getInstance().getBundle().getString("tools.Breakpoints.name"));
  }

  private String getBlurb() {
    return ctx.getBundle().getString("tools.Breakpoints.blurb");
  }

  private String getHelp() {
    return ctx.getBundle().getString("tools.Breakpoints.help");
  }

  @Override
  protected final CharlesToolFilter createFilter() {
    return new BreakpointsFilter(this);
  }

  @Override
  public SettingsPanel getSettingsPanel() {
    return new BreakpointsTool$MySettingsPanel(this, getName());
  }

  @Override
  public boolean hasSettingsPanel() {
    return true;
  }

  @Override
  public String getSettingsPanelActionName() {
    return "Breakpoint Settings…";
  }

  @Override
  public Class<? extends Configuration> getConfigurationClass() {
    return BreakpointsTool$BreakpointsConfiguration.class;
  }

  @Override
  public KeyStroke getAccelerator() {
    // Shift plus the platform menu shortcut key plus K, so Shift-Command-K on macOS and
    // Shift-Ctrl-K on most other systems.
    return KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);
  }

  @Override
  public boolean selectLocation(Location location) {
    BreakpointsTool$BreakpointsConfiguration configuration = (BreakpointsTool$BreakpointsConfiguration) getConfiguration();
    // Update and save run only when the rule list actually changed; selecting a location that
    // already matches returns false without saving.
    if (!configuration.selectLocation(location)) return false;
    update();
    ctx.saveConfig();
    return true;
  }

  @Override
  public boolean deselectLocation(Location location) {
    BreakpointsTool$BreakpointsConfiguration configuration = (BreakpointsTool$BreakpointsConfiguration) getConfiguration();
    // Same order as selectLocation: nothing is updated or saved when no rule matched.
    if (!configuration.deselectLocation(location)) return false;
    update();
    ctx.saveConfig();
    return true;
  }

  @Override
  public boolean isSelectedLocation(Location location) {
    return CategoryMatcher.matches(location, ((BreakpointsTool$BreakpointsConfiguration) getConfiguration()).getBreakpoints());
  }

  final synchronized void scheduleBreakpoint(BreakpointHit breakpoint) {
    // May be called from any thread; the frame work itself is done by the task on the Swing event
    // thread.
    OpenBreakpointTask openBreakpoint = new OpenBreakpointTask(this, breakpoint);
    UIUtils.runOnEventDispatchThread(openBreakpoint);
  }
}
