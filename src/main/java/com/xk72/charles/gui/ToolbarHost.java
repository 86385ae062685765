/*
 * Builds the main toolbar. It holds plain buttons for frame actions, state toggles that both drive
 * and mirror recording, SSL proxying, throttling and breakpoints, and toggles that open the tools
 * and settings popups. Each state toggle starts from the current state and gets an item listener
 * that changes that state. It also gets a change listener that updates the button when the state
 * changes elsewhere. darkIcons is set at the start of createToolBar and read by every icon helper
 * during that build.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.ProxyManager;
import com.proxy.charles.Registration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.IconLibrary;
import com.xk72.charles.gui.lib.DarkModeSupport;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.HelpMenu;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public final class ToolbarHost {
  /**
   * Suffix passed to every IconLibrary lookup, fixed at construction by whether MacOSManager is
   * available.
   */
  private final String iconSuffix;
  /**
   * Whether the frame's root pane looked dark when the toolbar was last built; it picks the
   * starting icon set.
   */
  private boolean darkIcons;

  public ToolbarHost() {
    if (MacOSManager.isAvailable()) {
      iconSuffix = "toolbar16";
    }
    else {
      iconSuffix = "toolbar20";
    }
  }

  public final JToolBar createToolBar(CharlesFrame frame) {
    darkIcons = DarkModeSupport.isDarkAppearance(frame.getRootPane());
    JToolBar toolBar = new JToolBar();
    // MigLayout insets are top, left, bottom, right: with MacOSManager available the content is
    // centred with 5 pixels on top and none below, otherwise 2 pixels top and bottom; sides and
    // gaps use the related gap.
    toolBar.setLayout(new MigLayout(((MacOSManager.isAvailable() ? "center, " + "ins 5 r 0 r, " : "ins 2 r 2 r, ") + "gap r")));
    toolBar.setFloatable(false);

    UIUtils.styleToolBar(toolBar);
    CharlesContext ctx = CharlesContext.getInstance();
    ProxyManager proxyManager = ctx.getProxyManager();
    toolBar.add(createActionButton(frame.getActionSwitchboard().clearAction, "Clear", "Clear"));
    addSeparatorTo(toolBar);
    toolBar.add(createRecordButton(frame, proxyManager));
    toolBar.add(createSslButton(proxyManager));
    toolBar.add(createThrottleButton(proxyManager));
    toolBar.add(createBreakpointsButton(ctx));
    addSeparatorTo(toolBar);
    toolBar.add(createActionButton(frame.getActionSwitchboard().composeAction, "Compose", "Compose"));
    toolBar.add(createActionButton(frame.getActionSwitchboard().repeatAction, "Repeat", "Repeat"));
    toolBar.add(createActionButton(frame.getActionSwitchboard().validateAction, "Validate", "Validate"));
    addSeparatorTo(toolBar);
    // The purchase button is added only when the copy is unregistered at build time.
    if (!Registration.isRegistered()) {
      toolBar.add(createIconButton(HelpMenu.purchaseLicenseAction, "Buy", "Purchase", "Purchase a License"));
    }
    toolBar.add(createToolsButton(ctx));
    toolBar.add(createSettingsButton(frame));

    return toolBar;
  }

  private AbstractButton createToolsButton(CharlesContext ctx) {
    // The toggle gets a PopupMenuItemListener with ToolOwner as its popup provider; the extra
    // client property is a look-and-feel hint that only this button sets.
    AbstractButton toolsButton = createToggleButton(new ToolOwner(this, ctx), "Tools", "Tools");
    toolsButton.putClientProperty("JComboBox.isPopDown", Boolean.TRUE);
    return toolsButton;
  }

  private AbstractButton createSettingsButton(CharlesFrame frame) {
    return createToggleButton(new SettingsMenuFactory(this, frame), "Settings", "Settings");
  }

  private AbstractButton createBreakpointsButton(CharlesContext ctx) {
    // The tool is read right away, so the context must supply a breakpoints tool.
    final IBreakpointsTool tool = ctx.getTool(IBreakpointsTool.class);
    boolean selected = tool.isActive();
    // The tooltip reflects the state at build time, e.g. active breakpoints give "Disable
    // Breakpoints"; the tool listener below keeps the button current afterwards.
    AbstractButton toggleButton = createStateToggleButton(new BreakpointsToggleItemListener(this, tool), "Breakpoints", "Breakpoints", (selected ? "Disable" : "Enable") + " Breakpoints", selected);
    tool.addToolListener(new BreakpointsButtonListener(this, toggleButton));
    applyIcons(toggleButton, "BreakpointsOn");
    return toggleButton;
  }

  private AbstractButton createThrottleButton(ProxyManager proxyManager) {
    boolean selected = proxyManager.isThrottlingEnabled();
    AbstractButton toggleButton = createStateToggleButton(new ThrottleItemListener(this, proxyManager), "Throttle", "Throttling", (selected ? "Stop" : "Start") + " Throttling", selected);
    proxyManager.addChangeListener("throttling", new ThrottleButtonListener(this, toggleButton));
    applyIcons(toggleButton, "Throttling");
    return toggleButton;
  }

  private AbstractButton createRecordButton(CharlesFrame parent, ProxyManager proxyManager) {
    // Recording counts as on while the proxy manager holds a session.
    boolean selected = proxyManager.getSession() != null;
    AbstractButton toggleButton = createStateToggleButton(new SessionSelectionListener(this, parent, proxyManager), "Record", "Recording", (selected ? "Stop" : "Start") + " Recording", selected);
    proxyManager.addChangeListener("recordingSession", new RecordingButtonListener(this, toggleButton));
    // Of all the buttons, only the record button also listens to the frame, on its "selectedFrame"
    // property.
    parent.addPropertyChangeListener("selectedFrame", new SessionFrameEnabledListener(this, toggleButton));
    applyIcons(toggleButton, "Recording");
    return toggleButton;
  }

  private AbstractButton createSslButton(ProxyManager proxyManager) {
    // SSL state lives in the proxy configuration, not the proxy manager, so the "decryptSSL"
    // listener is registered on the configuration.
    ProxyConfiguration proxyConfig = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
    boolean selected = proxyConfig.isDecryptSSL();
    AbstractButton toggleButton = createStateToggleButton(new DecryptSslItemListener(this, proxyConfig, proxyManager), "SSL", "SSL Proxying", (selected ? "Stop" : "Start") + " SSL Proxying", selected);
    proxyConfig.addPropertyChangeListener("decryptSSL", new SslProxyingToggleListener(this, toggleButton));
    applyIcons(toggleButton, "SSLOn");
    return toggleButton;
  }

  /**
   * Sets only the selected-state icons, so a state toggle can look different when on;
   * configureButton has already set the normal ones.
   */
  private void applyIcons(AbstractButton button, String iconName) {
    final ImageIcon normalIcon = IconLibrary.getIcon(iconName, iconSuffix);
    final ImageIcon darkIcon = IconLibrary.getIcon(iconName + "-Dark", iconSuffix);

    // The dark icon is used only if a dark variant exists and the build was dark, and only in that
    // case is an appearance listener added to swap selected icons later.
    if (darkIcon != null && darkIcons) {
      button.setSelectedIcon(darkIcon);
      // The disabled selected icon is a grey copy of whichever icon is chosen, rebuilt on every
      // appearance change.
      button.setDisabledSelectedIcon(IconLibrary.toGrayIcon(darkIcon));
      button.setRolloverSelectedIcon(darkIcon);

      DarkModeSupport.addAppearanceListener(button, event -> {
        if (DarkModeSupport.isDarkAppearance(button)) {
          button.setSelectedIcon(darkIcon);
          button.setDisabledSelectedIcon(IconLibrary.toGrayIcon(darkIcon));
          button.setRolloverSelectedIcon(darkIcon);
        }
        else {
          button.setSelectedIcon(normalIcon);
          button.setDisabledSelectedIcon(IconLibrary.toGrayIcon(normalIcon));
          button.setRolloverSelectedIcon(normalIcon);
        }
      });
    }
    else {
      button.setSelectedIcon(normalIcon);
      button.setDisabledSelectedIcon(IconLibrary.toGrayIcon(normalIcon));
      button.setRolloverSelectedIcon(normalIcon);
    }
  }

  private static void addSeparatorTo(JToolBar tb) {
    tb.addSeparator();
  }

  /**
   * PopupMenuItemListener keeps the button, and PopupMenuCloseListener reads that field to
   * deselect the button when its popup hides.
   */
  private AbstractButton createToggleButton(PopupMenuProvider popupMenuProvider, String iconPrefix, String name) {
    JToggleButton button = new JToggleButton();
    button.addItemListener(new PopupMenuItemListener(this, popupMenuProvider, button));
    return configureButton(button, iconPrefix, name);
  }

  private AbstractButton createActionButton(Action action, String iconPrefix, String name) {
    return createIconButton(action, iconPrefix, name, name);
  }

  /**
   * Selection is set before the item listener is attached, so the initial state does not trigger
   * the listener.
   */
  private AbstractButton createStateToggleButton(ItemListener itemListener, String iconPrefix, String title, String toolTip, boolean initialState) {
    JToggleButton button = new JToggleButton();
    button.setSelected(initialState);
    button.addItemListener(itemListener);
    return configureButton(button, iconPrefix, toolTip);
  }

  private AbstractButton createIconButton(Action a, String iconPrefix, String title, String toolTip) {
    // The Swing "hideActionText" property keeps the Action's name off the button, leaving only the
    // icon.
    JButton button = new JButton(a);
    button.putClientProperty("hideActionText", Boolean.TRUE);
    return configureButton(button, iconPrefix, toolTip);
  }

  private AbstractButton configureButton(final AbstractButton b, String iconPrefix, String toolTip) {
    // The dark variant is looked up as the prefix plus "-Dark"; when it is missing, the normal
    // icon is used and no appearance listener is attached.
    final ImageIcon icon = IconLibrary.getIcon(iconPrefix, iconSuffix);
    final ImageIcon darkIcon = IconLibrary.getIcon(iconPrefix + "-Dark", iconSuffix);

    // Clears any text an Action may have set, so toolbar buttons show icons only.
    b.setText(null);

    if (darkIcon != null && darkIcons) {
      b.setIcon(darkIcon);
      b.setDisabledIcon(IconLibrary.toGrayIcon(darkIcon));
    }
    else {
      b.setIcon(icon);
      b.setDisabledIcon(IconLibrary.toGrayIcon(icon));
    }

    b.setToolTipText(toolTip);
    b.setVerticalTextPosition(SwingConstants.BOTTOM);
    b.setHorizontalTextPosition(SwingConstants.CENTER);
    // Look-and-feel hints that style each button as a standalone segmented button.
    b.putClientProperty("JButton.buttonType", "segmented");
    b.putClientProperty("JButton.segmentPosition", "only");

    // Unlike applyIcons, this listener is attached whenever a dark variant exists, even after a
    // light build, so these icons follow later appearance changes.
    if (darkIcon != null) {
      DarkModeSupport.addAppearanceListener(b, event -> {
        if (DarkModeSupport.isDarkAppearance(b)) {
          b.setIcon(darkIcon);
          b.setDisabledIcon(IconLibrary.toGrayIcon(darkIcon));
        }
        else {
          b.setIcon(icon);
          b.setDisabledIcon(IconLibrary.toGrayIcon(icon));
        }
      });
    }

    return b;
  }

}
