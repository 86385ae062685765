/*
 * Opens each settings dialog from its menu item and checks that it shows, that it fits the screen,
 * and that OK applies its changes to the live configuration. open() takes a snapshot of the
 * existing windows, clicks the item later on the event thread and waits for a new dialog. close()
 * presses the first matching button, or else fires the root pane's Escape action, then polls until
 * the dialog hides. Tests that change configuration restore the old value in finally blocks. The
 * static helpers are package-visible, and each one touches Swing only inside GuiProgram.onEdt.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.settings.SettingsAppliedGuiTest;
import com.xk72.charles.gui.ssl.CertificateStorePasswordProviderWithGUI;
import com.xk72.charles.tools.NoCachingTool;
import com.xk72.charles.tools.rewrite.RewriteConfiguration;
import com.xk72.charles.tools.rewrite.RewriteSet;
import com.xk72.charles.tools.rewrite.RewriteTool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.waitForDialog;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Every settings dialog opens from its menu item; OK applies what was changed in it.
 */
class SettingsDialogsGuiTest {

    /**
     * Menu paths matched exactly by item(), so each text must be as the menu shows it: most end in
     * the ellipsis character, "Profiles..." in three dots.
     */
    private static final String[][] DIALOGS = {
        {"Edit", "Preferences\u2026"},
        {"View", "Highlight Rules\u2026"},
        {"View", "Focused Hosts\u2026"},
        {"View", "Viewer Mappings\u2026"},
        {"View", "Protobuf Settings\u2026"},
        {"Proxy", "Recording Settings\u2026"},
        {"Proxy", "SSL Proxying Settings\u2026"},
        {"Proxy", "Throttle Settings\u2026"},
        {"Proxy", "Breakpoint Settings\u2026"},
        {"Proxy", "Proxy Settings\u2026"},
        {"Proxy", "Access Control Settings\u2026"},
        {"Proxy", "External Proxy Settings\u2026"},
        {"Tools", "Import/Export Settings\u2026"},
        {"Tools", "Profiles..."},
        {"Tools", "Publish Gist Settings\u2026"},
    };

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    /**
     * Each dialog, and each tool's settings in the Tools menu, shows with all its tabs (the SSL Proxying dialog's
     * certificate tabs among them) and closes on Cancel.
     */
    @Test
    void everySettingsDialogOpensFromItsMenuItem() throws Exception {
        // A mutable copy, so the tool settings items found below can be appended.
        List<String[]> items = new ArrayList<>(Arrays.asList(DIALOGS));
        for (String tool : GuiProgram.onEdt(() -> {
            List<String> names = new ArrayList<>();
            JMenu tools = menu("Tools");
            for (int i = 0; i < tools.getItemCount(); i++) {
                JMenuItem item = tools.getItem(i);
                // Only items backed by a ToolSettingsPanelAction count as tool settings;
                // separators come back as null items and are skipped.
                if (item != null && item.getAction() instanceof com.xk72.charles.tools.lib.ToolSettingsPanelAction) {
                    names.add(item.getText());
                }
            }
            return names;
        })) {
            items.add(new String[]{"Tools", tool});
        }
        // At least 11 tool items must have been found; this fails if the scan of the Tools menu
        // found none.
        assertTrue(items.size() > DIALOGS.length + 10, "tool settings items");
        for (String[] path : items) {
            JDialog dialog = open(path);
            assertTrue(dialog.isShowing(), path[1]);
            GuiProgram.onEdt(() -> {
                for (JTabbedPane tabs : GuiProgram.find(dialog.getContentPane(), JTabbedPane.class)) {
                    // Each tab is selected in turn so that every tab's content is shown at least
                    // once before the dialog is cancelled.
                    for (int i = 0; i < tabs.getTabCount(); i++) {
                        tabs.setSelectedIndex(i);
                    }
                }
                return null;
            });
            // Cancel is preferred, and Close is used for dialogs that have no Cancel.
            close(dialog, path[1], "Cancel", "Close");
        }
    }

    /**
     * The dialogs with wrapped text or a settings table open no wider than the screen, with all their buttons on it;
     * the Rewrite Rule dialog opens from the Rewrite settings' Add, the secure store's prompt from its prompter.
     */
    @Test
    void dialogsFitTheScreen() throws Exception {
        String[][] items = {
            {"Proxy", "Proxy Settings\u2026"}, {"Proxy", "Recording Settings\u2026"}, {"Proxy", "SSL Proxying Settings\u2026"},
            {"Proxy", "Access Control Settings\u2026"}, {"Proxy", "External Proxy Settings\u2026"}, {"Proxy", "Breakpoint Settings\u2026"},
            {"Tools", "Publish Gist Settings\u2026"}, {"Tools", "Profiles..."}, {"Tools", "Import/Export Settings\u2026"},
            {"Tools", "Map Remote\u2026"}, {"Tools", "Map Local\u2026"}, {"Tools", "Reverse Proxies\u2026"}, {"Tools", "Port Forwarding\u2026"},
            {"Help", "Local IP Address"}, {"Edit", "Find\u2026"},
            {"View", "Highlight Rules\u2026"}, {"View", "Viewer Mappings\u2026"}, {"View", "Protobuf Settings\u2026"},
        };
        // Collects one entry per dialog: a description when something is off the screen, else
        // null. This lets every dialog be checked before the single assertion at the end.
        List<String> off = new ArrayList<>();
        // Find searches the session window in front
        GuiProgram.showRecordingSession();
        for (String[] path : items) {
            // as the user opens the menu, which fills Edit with the session window's Find
            JDialog dialog = SettingsAppliedGuiTest.open(path[0], path[1]);
            off.add(outside(dialog, path[1]));
            if ("Help".equals(path[0])) {
                // Local IP Address has no button; it closes on Escape
                GuiProgram.onEdt(() -> {
                    // Disposed directly, since this dialog has no button for close() to press.
                    dialog.dispose();
                    return null;
                });
            } else {
                close(dialog, path[1], "Cancel", "Close");
            }
        }

        RewriteConfiguration rewrite = (RewriteConfiguration) CharlesContext.getInstance().getTool(RewriteTool.class).getConfiguration();
        // A copy of the sets so the finally block can put the configuration back as it was.
        List<RewriteSet> sets = new ArrayList<>(rewrite.getSets());
        try {
            // Adds a set so the table has a row to select; with two existing sets the new one is
            // row 2.
            rewrite.getSets().add(new RewriteSet().name("fits"));
            JDialog dialog = SettingsAppliedGuiTest.open("Tools", "Rewrite\u2026");
            off.add(outside(dialog, "Rewrite"));
            // the rules table's Add, the last Add of the selected set's editor
            JButton add = GuiProgram.onEdt(() -> {
                GuiProgram.button(dialog, "Enable Rewrite").setSelected(true);
                // Row sets.size() is the set added above, appended after the copied ones.
                GuiProgram.find(dialog.getContentPane(), JTable.class).get(0).setRowSelectionInterval(sets.size(), sets.size());
                List<JButton> adds = new ArrayList<>();
                for (JButton b : GuiProgram.find(dialog.getContentPane(), JButton.class)) {
                    if ("Add".equals(b.getText()) && b.isShowing()) {
                        adds.add(b);
                    }
                }
                return adds.get(adds.size() - 1);
            });
            JDialog rule = SettingsAppliedGuiTest.openFrom(dialog, add);
            assertEquals("Rewrite Rule", rule.getTitle());
            off.add(outside(rule, "Rewrite Rule"));
            close(rule, "Rewrite Rule", "Cancel");
            close(dialog, "Rewrite", "Cancel");
        } finally {
            // The live list is cleared and refilled rather than replaced, so the configuration
            // keeps its own list object.
            rewrite.getSets().clear();
            rewrite.getSets().addAll(sets);
        }

        List<Window> before = GuiProgram.onEdt(() -> Arrays.asList(Window.getWindows()));
        // getPassword is called on its own thread so the test thread stays free to find and
        // dismiss its prompt.
        Thread prompting = new Thread(() -> new CertificateStorePasswordProviderWithGUI().getPassword(new File("fits.store")));
        prompting.start();
        JDialog prompt = waitForDialog(before, "the secure store's prompt");
        off.add(outside(prompt, "secure store prompt"));
        close(prompt, "secure store prompt", "Skip");
        // A bounded join keeps the test from hanging if the prompting thread does not return.
        prompting.join(5000);
        // Dialogs that fit added null, which is dropped here.
        off.removeIf(Objects::isNull);
        // Compared with an empty list so a failure names every dialog that was off the screen.
        assertEquals(List.of(), off, "off the screen");
    }

    /**
     * What of the dialog lies off the screen: the dialog, or else the first of its showing buttons and wrapped texts;
     * null if nothing.
     */
    static String outside(JDialog dialog, String what) throws Exception {
        return GuiProgram.onEdt(() -> {
            // Bounds of the screen device the dialog is on, in screen coordinates.
            Rectangle screen = dialog.getGraphicsConfiguration().getBounds();
            Rectangle bounds = dialog.getBounds();
            // The whole dialog is checked first; only if it fits are its buttons and texts checked
            // one by one.
            if (!screen.contains(bounds)) {
                return what + " at " + bounds;
            }
            for (JComponent c : GuiProgram.find(dialog.getContentPane(), JComponent.class)) {
                // the wrapped texts are the read-only text areas
                boolean wrapped = c instanceof JTextArea && !((JTextArea) c).isEditable();
                // Each component's own location on screen is used, because its bounds are relative
                // to its parent.
                if ((c instanceof JButton || wrapped) && c.isShowing() && !screen.contains(new Rectangle(c.getLocationOnScreen(), c.getSize()))) {
                    return what + ": " + (c instanceof JButton ? ((JButton) c).getText() : ((JTextArea) c).getText()) + " at " + c.getLocationOnScreen();
                }
            }
            return null;
        });
    }

    @Test
    void proxyPortChangedInProxySettings() throws Exception {
        ProxyConfiguration config = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        int port = config.getPort();
        // A currently unused port, so the proxy can move to it.
        int newPort = HeadlessProgram.freePort();
        try {
            JDialog dialog = open("Proxy", "Proxy Settings\u2026");
            GuiProgram.onEdt(() -> {
                // The port field is found as the showing field whose text is the current port.
                textFieldShowing(dialog, String.valueOf(port)).setText(String.valueOf(newPort));
                return null;
            });
            close(dialog, "Proxy Settings", "OK");
            assertEquals(newPort, config.getPort());
            // listens() retries, since the proxy may take a moment to bind the new port.
            assertTrue(listens(newPort), "proxy listens on the new port");
        } finally {
            config.setPort(port);
            // Applying the restored setting makes the proxy listen on its old port again, which
            // the next line checks.
            CharlesContext.getInstance().getProxyManager().applyProxyConfiguration();
            assertTrue(listens(port), "proxy back on its port");
        }
    }

    @Test
    void recordingSizeLimitChangedInRecordingSettings() throws Exception {
        RecordingConfiguration config = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration();
        int limit = config.getLimit();
        try {
            JDialog dialog = open("Proxy", "Recording Settings\u2026");
            GuiProgram.onEdt(() -> {
                GuiProgram.selectTab(dialog, "Limits");
                ((JTextField) after(dialog, "Recording size limit (MB):")).setText(String.valueOf(limit + 7));
                return null;
            });
            close(dialog, "Recording Settings", "OK");
            assertEquals(limit + 7, config.getLimit());
        } finally {
            config.setLimit(limit);
        }
    }

    @Test
    void toolEnabledInItsSettings() throws Exception {
        NoCachingTool tool = CharlesContext.getInstance().getTool(NoCachingTool.class);
        // Precondition: the tool starts inactive, so the change below is caused by the dialog.
        assertFalse(tool.isActive());
        try {
            JDialog dialog = open("Tools", "No Caching\u2026");
            GuiProgram.onEdt(() -> {
                GuiProgram.button(dialog, "Enable No Caching").setSelected(true);
                return null;
            });
            close(dialog, "No Caching", "OK");
            assertTrue(tool.isActive());
            // The menu item's tick must follow the tool's state.
            assertTrue(GuiProgram.onEdt(() -> item("Tools", "No Caching\u2026").isSelected()), "menu item ticked");
        } finally {
            tool.activate(false);
        }
    }

    static JMenu menu(String name) throws Exception {
        JMenuBar bar = GuiProgram.start().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            // Menus are matched by exact text; the first match in the bar wins.
            if (name.equals(bar.getMenu(i).getText())) {
                return bar.getMenu(i);
            }
        }
        throw new AssertionError("no menu " + name);
    }

    /**
     * The item at the end of the path of item texts under the menu named first.
     */
    static JMenuItem item(String... path) throws Exception {
        JMenuItem current = menu(path[0]);
        for (int p = 1; p < path.length; p++) {
            // Each step but the last must be a submenu; a plain item in the middle of the path
            // throws ClassCastException.
            JMenu menu = (JMenu) current;
            current = null;
            // The loop stops at the first item whose text matches exactly; null entries
            // (separators) are skipped.
            for (int i = 0; i < menu.getItemCount() && current == null; i++) {
                if (menu.getItem(i) != null && path[p].equals(menu.getItem(i).getText())) {
                    current = menu.getItem(i);
                }
            }
            assertNotNull(current, "menu item " + String.join(" > ", path));
        }
        return current;
    }

    /**
     * Clicks the menu item later on the event thread (it may open a modal dialog) and waits for the new dialog.
     */
    static JDialog open(String... path) throws Exception {
        // A snapshot taken before the click, so that waitForDialog can tell which window is new.
        List<Window> before = GuiProgram.onEdt(() -> Arrays.asList(Window.getWindows()));
        JMenuItem item = GuiProgram.onEdt(() -> item(path));
        // Clicked later on the event thread, since a modal dialog would block a call made inside
        // onEdt.
        SwingUtilities.invokeLater(item::doClick);
        return waitForDialog(before, String.join(" > ", path));
    }

    /**
     * Presses the first of the buttons named that the dialog has (else Escape), and waits for it to close.
     */
    static void close(JDialog dialog, String what, String... buttons) throws Exception {
        GuiProgram.onEdt(() -> {
            // Buttons are tried in the order given, so earlier names take precedence when a dialog
            // has several.
            for (String text : buttons) {
                for (JButton b : GuiProgram.find(dialog.getContentPane(), JButton.class)) {
                    if (text.equals(b.getText()) && b.isShowing()) {
                        // Pressed later on the event thread for the same reason as in open(). The
                        // method returns after the first button found, so Escape is not also sent.
                        SwingUtilities.invokeLater(b::doClick);
                        return null;
                    }
                }
            }
            // a dialog without such buttons (Import/Export) closes on Escape
            javax.swing.Action escape = dialog.getRootPane().getActionMap().get("escape");
            // Fails with the dialog's name when it has neither a named button nor an Escape
            // action.
            assertNotNull(escape, "no " + String.join("/", buttons) + " button or Escape in " + what);
            SwingUtilities.invokeLater(() -> escape.actionPerformed(new java.awt.event.ActionEvent(dialog, 0, "escape")));
            return null;
        });
        // Up to 100 checks 50 ms apart, about five seconds, for the dialog to hide.
        for (int i = 0; i < 100 && GuiProgram.onEdt(dialog::isShowing); i++) {
            Thread.sleep(50);
        }
        assertFalse(GuiProgram.onEdt(dialog::isShowing), what + " closed");
    }

    static JTextField textFieldShowing(Container root, String text) {
        for (JTextField field : GuiProgram.find(root, JTextField.class)) {
            // Only showing fields count, so a field with the same text on a hidden tab is skipped.
            if (text.equals(field.getText()) && field.isShowing()) {
                return field;
            }
        }
        throw new AssertionError("no field showing " + text);
    }

    /**
     * The component that follows the label in its panel.
     */
    static Component after(Container root, String label) {
        for (JLabel l : GuiProgram.find(root, JLabel.class)) {
            if (label.equals(l.getText())) {
                List<Component> siblings = Arrays.asList(l.getParent().getComponents());
                // The next sibling by index in the label's parent; a label that is last in its
                // panel throws IndexOutOfBoundsException.
                return siblings.get(siblings.indexOf(l) + 1);
            }
        }
        throw new AssertionError("no label " + label);
    }

    static boolean listens(int port) throws InterruptedException {
        // Up to 50 attempts, each a connect with a 500 ms timeout followed by a 100 ms pause on
        // failure. It returns true on the first connection that succeeds.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return true;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        return false;
    }
}
