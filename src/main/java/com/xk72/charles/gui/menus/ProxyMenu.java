/*
 * Builds the proxy menu in a fixed order: the recording, SSL proxying, throttling and breakpoints
 * toggles come first, then the settings actions and the proxy tools, then the system proxy check
 * boxes for each supported platform, and last the proxy, access, external proxy and remote control
 * settings. The constructor fetches the context once and passes it to the helper methods that need
 * it. Each toggle item is wired twice. An action or item listener changes the underlying state
 * when the user picks the item, and a listener registered on that state's source receives the item
 * so it can be refreshed when the state changes elsewhere.
 */
package com.xk72.charles.gui.menus;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.tools.gui.CharlesGUITool;
import com.xk72.charles.tools.gui.ToolCheckBoxMenuItem;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.win32.Win32ProxyManager;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * The Proxy menu.
 */
public class ProxyMenu extends JMenu {
    /**
     * Creates a new instance of ProxyMenu
     *
     * @param text  the text
     * @param frame the main Charles frame
     */
    public ProxyMenu(String text, CharlesFrame frame) {
        // The JMenu constructor must run first, before any item is added.
        super(text);

        // One context instance is shared by every helper below, so all items observe the same
        // configuration, proxy manager and tools.
        CharlesContext context = CharlesContext.getInstance();

        // The order of these add calls is the order shown in the menu, and the separators split it
        // into the toggle, settings, tool, system proxy and settings groups.
        add(createRecordingItem(frame));

        add(createSSLProxyItem(context));

        add(createThrottlingItem(context));
        add(createBreakpointsItem(context));

        addSeparator();
        add(frame.recordingSettingsAction);
        // The add call returns the created JMenuItem, so the accelerator is set on it directly.
        // The mask is the platform's menu shortcut key plus Shift, which keeps it apart from the
        // plain shortcut+L used by the SSL proxying toggle.
        add(frame.sslSettingsAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        // Shortcut+Shift+T opens the throttle settings, while the plain shortcut+T given in
        // createThrottlingItem toggles throttling.
        add(new ShowThrottleSettingsAction(this, "Throttle Settings\u2026", frame)).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

        // Proxy tools are inserted between the settings actions and the system proxy group.
        addProxyTools(context);

        addSeparator();

        // Platform checks happen only once, while the menu is built. An item for a platform that
        // is not supported at that moment is never added later.
        if (Win32ProxyManager.isSupported()) {
            addWindowsProxyItem();
        }
        if (com.xk72.charles.macos.MacOSManager.isAvailable()) {
            addMacOSProxyItem();
        }
        if (MozillaProxySettings.isInstalled()) {
            add(createFirefoxProxyItem());
        }
        addSeparator();
        add(frame.proxySettingsAction);
        add(frame.accessControlSettingsAction);
        add(createExternalProxyItem(frame, context));
        add(createRemoteControlItem(frame, context));
    }

    /**
     * Create the Remote control menu item.
     *
     * @param frame   the main Charles frame
     * @param context the main Charles context
     * @return a checkBoxMenuItem for enabling the remote control on this proxy.
     */
    private JCheckBoxMenuItem createRemoteControlItem(CharlesFrame frame, CharlesContext context) {
        // The action supplies the label and behaviour. Replacing the button model makes the
        // selected state come from ProxyMenuClosure instead of the default model.
        final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(frame.remoteControlSettingsAction);
        menuItem.setModel(new ProxyMenuClosure(this, context));
        return menuItem;
    }


    /**
     * Creates the external proxy menu item
     *
     * @param frame   the main Charles frame
     * @param context the main Charles context
     * @return the menu item
     */
    private JCheckBoxMenuItem createExternalProxyItem(CharlesFrame frame, CharlesContext context) {
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(frame.externalProxySettingsAction);
        // As with remote control, the custom model decides whether the check box appears selected,
        // and the action only supplies label and behaviour.
        menuItem.setModel(new ExternalProxyEnabledModel(this, context));
        return menuItem;
    }

    /**
     * Creates the Firefox proxy menu item
     *
     * @return the menu item
     */
    private JCheckBoxMenuItem createFirefoxProxyItem() {
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem("Mozilla Firefox Proxy");
        // The initial check state is read once here. Later changes reach the item through the
        // settings listener registered below.
        menuItem.setSelected(MozillaProxySettings.isEnabled());
        menuItem.setMnemonic('f');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        MozillaProxyItemListener mozillaProxyItemlistener = new MozillaProxyItemListener(this);
        menuItem.addItemListener(mozillaProxyItemlistener);

        // The sync object receives both the item and the same item listener instance that was
        // attached above.
        MozillaProxySettings.addListener(new EnabledCheckBoxSync(this, menuItem, mozillaProxyItemlistener));
        return menuItem;
    }

    private void addMacOSProxyItem() {
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem("macOS Proxy");
        // Selection starts from the manager's current enabled state. The change listener below
        // receives the item and its listener so it can follow later changes.
        menuItem.setSelected(com.xk72.charles.macos.MacOSManager.getInstance().isEnabled());
        menuItem.setMnemonic('m');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        MacSystemProxyListener itemListener = new MacSystemProxyListener(this);
        menuItem.addItemListener(itemListener);

        com.xk72.charles.macos.MacOSManager.getInstance().addChangeListener(new ProxyEnabledListener(this, menuItem, itemListener));
        add(menuItem);
    }

    private void addWindowsProxyItem() {
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem("Windows Proxy");
        // Same pattern as the macOS item: the initial state comes from the manager, and the mirror
        // listener registered below receives the item and its item listener.
        menuItem.setSelected(Win32ProxyManager.isEnabled());
        menuItem.setMnemonic('w');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        SystemProxyItemListener systemProxyItemListener = new SystemProxyItemListener(this);
        menuItem.addItemListener(systemProxyItemListener);

        Win32ProxyManager.addChangeListener(new EnabledCheckBoxMirror(this, menuItem, systemProxyItemListener));

        add(menuItem);
    }

    private void addProxyTools(CharlesContext context) {
        // In the tool list, a null entry marks where a separator goes.
        Iterator<CharlesTool> tools = context.getProxyTools().iterator();
        while (tools.hasNext()) {
            CharlesTool tool = tools.next();

            // The continue skips the type checks that follow, so a null entry never reaches
            // instanceof.
            if (tool == null) {
                addSeparator();
                continue;
            }

            // A breakpoints tool gets a plain item bound to its own action and accelerator,
            // followed by a separator. Any other tool gets an item only if it is a CharlesGUITool.
            if (tool instanceof IBreakpointsTool) {
                JMenuItem breakpointsItem = new JMenuItem(((IBreakpointsTool) tool).getAction());
                breakpointsItem.setAccelerator(((IBreakpointsTool) tool).getAccelerator());
                add(breakpointsItem);
                addSeparator();
            } else {
                if (tool instanceof CharlesGUITool)
                    add(new ToolCheckBoxMenuItem((CharlesGUITool) tool, true));
            }
        }

    }

    private void addThrottleSettingsItem(CharlesFrame frame) {
        JMenuItem throttleSettingsItem = add(new ShowThrottleSettingsAction(this, "Throttle Settings\u2026", frame));
        throttleSettingsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
    }

    private JMenuItem createBreakpointsItem(CharlesContext context) {
        // This assumes the context returns a breakpoints tool, because the result is dereferenced
        // on the next line without a check.
        IBreakpointsTool breakpointsTool = context.getTool(IBreakpointsTool.class);

        boolean isBreakpointsOn = breakpointsTool.isActive();
        // The label names the opposite of the current state. For example, when the tool is active,
        // the item reads "Disable Breakpoints".
        String breakpointsText = isBreakpointsOn ? "Disable Breakpoints" : "Enable Breakpoints";
        JMenuItem breakpointsItem = new JMenuItem(breakpointsText);
        breakpointsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        BreakpointsToggleListener breakpointsToggleListener = new BreakpointsToggleListener(this, breakpointsTool);
        breakpointsItem.addActionListener(breakpointsToggleListener);
        // The tool listener holds the item so its label can follow activation changes made outside
        // this menu.
        breakpointsTool.addToolListener(new BreakpointsToolListener(this, breakpointsItem));
        return breakpointsItem;
    }

    private JMenuItem createSSLProxyItem(CharlesContext context) {
        final ProxyConfiguration proxyConfig = context.getConfiguration().getProxyConfiguration();
        boolean isDecryptingSSLOn = proxyConfig.isDecryptSSL();
        // Same rule as breakpoints: when decryptSSL is true, the item offers "Stop SSL Proxying".
        String isDecryptingSSLText = isDecryptingSSLOn ? "Stop SSL Proxying" : "Start SSL Proxying";
        JMenuItem decryptSSLItem = new JMenuItem(isDecryptingSSLText);
        decryptSSLItem.setMnemonic('p');
        decryptSSLItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        DecryptSSLToggleListener decryptSSLToggleListener = new DecryptSSLToggleListener(this, proxyConfig, context);
        decryptSSLItem.addActionListener(decryptSSLToggleListener);
        // The listener is bound to the "decryptSSL" property only, so other configuration changes
        // do not reach this item.
        proxyConfig.addPropertyChangeListener("decryptSSL", new SSLProxyMenuItemUpdater(this, decryptSSLItem));
        return decryptSSLItem;
    }

    private JMenuItem createThrottlingItem(CharlesContext context) {
        // The label starts in its "Start" form. The updater registered below for the "throttling"
        // change key on the proxy manager holds the item.
        JMenuItem throttlingItem = new JMenuItem("Start Throttling");
        throttlingItem.setMnemonic('t');
        throttlingItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        ActionListener throttlingToggleListener = new ThrottleToggleListener(this, context);
        throttlingItem.addActionListener(throttlingToggleListener);
        context.getProxyManager().addChangeListener("throttling", new ThrottlingMenuItemUpdater(this, throttlingItem));
        return throttlingItem;
    }

    private static final String INACTIVE_PROXY_SERVER_MESSAGE = "One or more of the required proxy servers are not currently active. Please check the Proxy Settings.";

    /**
     * This is static so other code can report the error without a menu instance. It routes the
     * fixed message through the context's error method.
     */
    public static void showInactiveProxyServersError() {
        CharlesContext.getInstance().error(INACTIVE_PROXY_SERVER_MESSAGE);
    }

    private JMenuItem createRecordingItem(CharlesFrame frame) {
        JMenuItem startRecording = new JMenuItem("Start Recording");
        // The item starts disabled. It stays disabled until one of the two listeners registered
        // below, both of which hold the item, changes it.
        startRecording.setEnabled(false);
        startRecording.setMnemonic('r');
        startRecording.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        startRecording.addActionListener(new RecordingMenuActionListener(this, frame));
        frame.addPropertyChangeListener(new SessionMenuItemEnabler(this, startRecording));
        // Unlike the throttling updater, this listener is registered on the proxy manager without
        // a change key.
        CharlesContext.getInstance().getProxyManager().addChangeListener(new RecordMenuItemUpdater(this, startRecording, frame));
        return startRecording;
    }
}
