/*
 * Drives settings dialogs the way a user would: open one from a menu, change values, press OK,
 * then check the shared configuration and, where it matters, real requests sent through the
 * running proxy. All tests share one program started once in start(), so each test saves the
 * values it touches first and restores them in its finally block. The helpers at the bottom do the
 * work: open and openFrom note the showing windows before a click and wait for a new dialog; close
 * and waitClosed press a button and poll until the dialog is hidden; button, showing and fields
 * find components by text and showing state; addLocation and chooseFile combine these. Component
 * lookups and changes run inside onEdt, while clicks that may open a modal dialog are queued with
 * clickLater so the test thread stays free to wait for the dialog.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.proxy.ssl.SslProxyingTest;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.config.CategoryConfiguration;
import com.xk72.charles.config.CategoryConfiguration$Category;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.lib.IPRange;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.GuiProgram.selectTab;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Settings changed in their dialogs and applied with OK act on the configuration and on traffic.
 */
public class SettingsAppliedGuiTest {

    /**
     * JUnit runs this once before any test, so every test works against the same started program
     * and the same CharlesContext configuration.
     */
    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void excludedHostIsNotRecorded() throws Exception {
        RecordingConfiguration config = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration();
        // The current ignore-hosts object is kept so the finally block can put it back even if
        // pressing OK replaced it with a new one.
        LocationPatternConfiguration ignored = config.getIgnoreHosts();
        // Two local servers get separate ports, so the port alone tells excluded traffic from
        // recorded traffic.
        HttpServer excluded = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "excluded"));
        HttpServer recorded = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "recorded"));
        try {
            JDialog dialog = open("Proxy", "Recording Settings\u2026");
            onEdt(() -> {
                // The tab title is read from the resource bundle, so the lookup matches whatever
                // text the bundle holds.
                selectTab(dialog, CharlesContext.getInstance().getBundle().getString("settings.recording.exclude.name"));
                return null;
            });
            addLocation(dialog, "127.0.0.1", excluded.getAddress().getPort());
            close(dialog, "OK");
            // The saved pattern is matched by its string containing the port, because the port the
            // server was given is the only value the test knows in advance.
            assertTrue(config.getIgnoreHosts().getLocationPatterns().stream().anyMatch(p -> p.toString().contains(String.valueOf(excluded.getAddress().getPort()))), "exclude saved: " + config.getIgnoreHosts().getLocationPatterns());

            // The excluded request is made first; get returns the answer, so once the later
            // included request is seen, the excluded one has already passed through the proxy.
            HeadlessProgram.get("http://127.0.0.1:" + excluded.getAddress().getPort() + "/rec-excluded", GuiProgram.proxy());
            HeadlessProgram.get("http://127.0.0.1:" + recorded.getAddress().getPort() + "/rec-included", GuiProgram.proxy());
            assertNotNull(HeadlessProgram.awaitTransaction(t -> "/rec-included".equals(t.getPath())), "other host recorded");
            // Absence can't be awaited, so the transactions recorded so far are checked at once
            // for the excluded path.
            assertTrue(HeadlessProgram.transactions().stream().noneMatch(t -> "/rec-excluded".equals(t.getPath())), "excluded host not recorded");
        } finally {
            config.setIgnoreHosts(ignored);
            excluded.stop(0);
            recorded.stop(0);
        }
    }

    @Test
    void accessControlRangeAddedInTheDialog() throws Exception {
        AccessControlConfiguration config = CharlesContext.getInstance().getConfiguration().getAccessControlConfiguration();
        // The ranges are copied into a new list, so edits made through the dialog don't change the
        // saved snapshot.
        List<IPRange> ranges = new ArrayList<>(config.getIpRanges());
        try {
            JDialog dialog = open("Proxy", "Access Control Settings\u2026");
            // The click is queued rather than run and waited for, so the test thread can poll for
            // the editing cell while the event thread handles Add.
            clickLater(button(dialog, "Add"));
            // the new row's cell is edited once the table shows it; check and type in one step on the event thread
            boolean typed = false;
            // Up to 50 tries, 50 ms apart, give the table about 2.5 seconds to show the new row in
            // edit mode.
            for (int i = 0; i < 50 && !typed; i++) {
                Thread.sleep(50);
                typed = onEdt(() -> {
                    if (!editing(dialog)) {
                        // the edit Add started may end when focus moves (no window manager here): edit the new
                        // row's cell again, as a double-click does
                        JTable added = showing(dialog, JTable.class, t -> t.getRowCount() > 0);
                        // The new row is taken to be the last one, and its first column is put
                        // into edit mode again.
                        added.editCellAt(added.getRowCount() - 1, 0);
                        if (!added.isEditing()) {
                            // Returning false leaves typed unset, so the loop sleeps and tries
                            // again.
                            return false;
                        }
                    }
                    // Whichever path started the edit, Add or editCellAt, the table found here is
                    // the one currently editing.
                    JTable table = showing(dialog, JTable.class, t -> t.isEditing());
                    ((JTextComponent) table.getEditorComponent()).setText("10.11.12.0/24");
                    // Stopping the edit commits the typed text into the table model; left in the
                    // editor, it would not be part of what OK saves.
                    table.getCellEditor().stopCellEditing();
                    return true;
                });
            }
            assertTrue(typed, "the new range's cell edited");
            close(dialog, "OK");
            assertTrue(config.getIpRanges().stream().anyMatch(r -> "10.11.12.0/24".equals(r.getRange())), "range saved: " + config.getIpRanges());
        } finally {
            config.setIpRanges(ranges);
            // The proxy is refreshed after the old ranges are put back, so it stops using the
            // range added here.
            CharlesContext.getInstance().getProxyManager().refreshAccessControl();
        }
    }

    @Test
    void profileCreatedAndSwitchedTo() throws Exception {
        CharlesContext ctx = CharlesContext.getInstance();
        String current = ctx.getCurrentProfile();
        List<String> before = new ArrayList<>(ctx.getProfiles());
        try {
            JDialog dialog = open("Tools", "Profiles...");
            onEdt(() -> {
                // Add is pressed and waited for on the event thread, because the next step reads
                // the profile list straight away.
                button(dialog, "Add").doClick();
                return null;
            });
            List<String> added = new ArrayList<>(ctx.getProfiles());
            // Removing the earlier names leaves only the profiles created by Add; exactly one is
            // expected.
            added.removeAll(before);
            assertEquals(1, added.size(), "one profile created: " + ctx.getProfiles());
            onEdt(() -> {
                JTable table = showing(dialog, JTable.class, t -> true);
                for (int row = 0; row < table.getRowCount(); row++) {
                    // Column 1 holds the profile name; setting column 0 to true on that row makes
                    // it the current profile, which the next assertion checks.
                    if (added.get(0).equals(table.getValueAt(row, 1))) {
                        table.setValueAt(Boolean.TRUE, row, 0);
                    }
                }
                return null;
            });
            assertEquals(added.get(0), ctx.getCurrentProfile());
            // The dialog is closed through the root pane's escape action, the same as pressing
            // Escape, queued on the event thread.
            SwingUtilities.invokeLater(() -> dialog.getRootPane().getActionMap().get("escape").actionPerformed(null));
            waitClosed(dialog);
        } finally {
            // The old profile is made current before the new profiles are deleted, so the one
            // being deleted is no longer in use.
            ctx.restoreProfile(current);
            for (String profile : new ArrayList<>(ctx.getProfiles())) {
                if (!before.contains(profile)) {
                    ctx.deleteProfile(profile);
                }
            }
        }
    }

    @Test
    void settingsExportedToAFileAndImportedBack() throws Exception {
        RecordingConfiguration config = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration();
        int limit = config.getLimit();
        // The file sits in a new temporary directory and does not exist until the export writes
        // it.
        File file = Files.createTempDirectory("export").resolve("recording.xml").toFile();
        try {
            // The limit is set to an odd value before export and to another before import. With a
            // limit of 1000, the file holds 1011, the setting is changed to 1003, and only a
            // working import brings back 1011.
            config.setLimit(limit + 11);
            JDialog dialog = open("Tools", "Import/Export Settings\u2026");
            onEdt(() -> {
                selectTab(dialog, "Export");
                for (JCheckBox box : GuiProgram.find(dialog.getContentPane(), JCheckBox.class)) {
                    // Only the showing option boxes on the Export tab are touched, and all but
                    // Recording are cleared, so the file holds just the recording settings.
                    if (box.isShowing() && box instanceof ImportExportDialog$OptionCheckBox) {
                        box.setSelected("Recording".equals(box.getText()));
                    }
                }
                return null;
            });
            // Export shows a file chooser. Once the file is approved, the whole dialog is expected
            // to close.
            chooseFile(dialog, button(dialog, "Export"), file);
            waitClosed(dialog);
            assertTrue(file.length() > 0, "export written");

            config.setLimit(limit + 3);
            JDialog again = open("Tools", "Import/Export Settings\u2026");
            onEdt(() -> {
                selectTab(again, "Import");
                return null;
            });
            // On the import side, Choose File only picks the file; the import itself waits for the
            // separate Import button below.
            chooseFile(again, button(again, "Choose File"), file);
            onEdt(() -> {
                button(again, "Import").doClick();
                return null;
            });
            waitClosed(again);
            // The recording configuration is read afresh from the context instead of through
            // config, so the check holds whether the import changed the old object or put a new
            // one in its place.
            assertEquals(limit + 11, CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getLimit());
        } finally {
            CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().setLimit(limit);
        }
    }

    @Test
    void highlightRuleColoursTheTransaction() throws Exception {
        CharlesConfiguration configuration = CharlesContext.getInstance().getConfiguration();
        // The categories are copied, so the finally block can rebuild the configuration as it was
        // before the rule was added.
        List<CategoryConfiguration$Category> categories = new ArrayList<>(configuration.getCategoryConfiguration().getCategories());
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "coloured"));
        int port = server.getAddress().getPort();
        try {
            JDialog dialog = open("View", "Highlight Rules\u2026");
            // Add opens a rule editor owned by the Highlight Rules dialog; openFrom returns it
            // once it shows.
            JDialog editor = openFrom(dialog, button(dialog, "Add"));
            Color colour = onEdt(() -> {
                fields(editor, "Host:").get(0).setText("127.0.0.1");
                fields(editor, "Port:").get(0).setText(String.valueOf(port));
                // The colour combo is the showing one with exactly as many items as
                // HighlightSettingsPanel.colors.
                JComboBox<?> colours = showing(editor, JComboBox.class, c -> c.getItemCount() == HighlightSettingsPanel.colors.length);
                // The third colour is chosen. The value read back from the combo is what the
                // transaction's property must equal later.
                colours.setSelectedIndex(2);
                return (Color) colours.getSelectedItem();
            });
            close(editor, "OK");
            close(dialog, "OK");
            // Pressing OK in both dialogs must have added exactly one category.
            assertEquals(categories.size() + 1, configuration.getCategoryConfiguration().getCategories().size());

            HeadlessProgram.get("http://127.0.0.1:" + port + "/highlighted", GuiProgram.proxy());
            // The wait also requires the colour property to be set, so a matching transaction seen
            // before it is coloured is not taken.
            Transaction tx = HeadlessProgram.awaitTransaction(t -> "/highlighted".equals(t.getPath()) && t.getActualPort() == port
                && t.getProperty("HighlightManager.Color") != null);
            assertNotNull(tx, "transaction coloured");
            assertEquals(colour, tx.getProperty("HighlightManager.Color"));
        } finally {
            // A new CategoryConfiguration holding the saved list takes the place of the one the
            // dialog changed.
            CategoryConfiguration restored = new CategoryConfiguration();
            restored.setCategories(categories);
            configuration.setCategoryConfiguration(restored);
            server.stop(0);
        }
    }

    @Test
    void focusedHostIsFocused() throws Exception {
        CharlesConfiguration configuration = CharlesContext.getInstance().getConfiguration();
        // The focused patterns are copied, because the finally block clears and refills this same
        // list in place.
        List<DefaultLocationMatch> hosts = new ArrayList<>(configuration.getFocusConfiguration().getHosts().getLocationPatterns());
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "focused"));
        int port = server.getAddress().getPort();
        com.xk72.charles.gui.session.FocusManager focus = com.xk72.charles.gui.CharlesGUIContext.getGUIInstance().getFocusManager();
        try {
            JDialog dialog = open("View", "Focused Hosts\u2026");
            addLocation(dialog, "127.0.0.1", port);
            close(dialog, "OK");
            HeadlessProgram.get("http://127.0.0.1:" + port + "/focused", GuiProgram.proxy());
            Transaction tx = HeadlessProgram.awaitTransaction(t -> "/focused".equals(t.getPath()) && t.getActualPort() == port);
            assertNotNull(tx);
            com.xk72.charles.model.ModelNode host = tx;
            // The walk goes up from the transaction through its parents to the first Host node,
            // the level at which focus is checked.
            while (host != null && !(host instanceof com.xk72.charles.model.Host)) {
                host = host.getParent();
            }
            assertNotNull(host);
            assertTrue(focus.isFocused(host), "host focused");
        } finally {
            configuration.getFocusConfiguration().getHosts().getLocationPatterns().clear();
            configuration.getFocusConfiguration().getHosts().getLocationPatterns().addAll(hosts);
            // After the list is refilled, it is passed to the focus manager on the event thread,
            // so the GUI stops focusing the test host.
            onEdt(() -> {
                focus.setHosts(configuration.getFocusConfiguration().getHosts());
                return null;
            });
            server.stop(0);
        }
    }

    @Test
    void socksProxyAndHttp2TurnedOnInProxySettings() throws Exception {
        ProxyConfiguration config = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        boolean socks = config.isEnableSOCKSProxy();
        boolean h2 = config.isSupportsH2();
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "over socks"));
        try {
            // The test expects SOCKS to be off at the start, so switching it on is a real change
            // made by the dialog.
            assertFalse(socks, "SOCKS off at first");
            JDialog dialog = open("Proxy", "Proxy Settings\u2026");
            onEdt(() -> {
                button(dialog, "Enable SOCKS proxy").setSelected(true);
                // HTTP/2 is set to the opposite of its current value, so the assertion proves the
                // dialog changed it whichever way it started.
                button(dialog, "Enable HTTP/2").setSelected(!h2);
                return null;
            });
            close(dialog, "OK");
            assertTrue(config.isEnableSOCKSProxy());
            assertEquals(!h2, config.isSupportsH2());
            // The request goes through the proxy's SOCKS port, read from the configuration after
            // OK, not through the HTTP proxy.
            String[] answer = HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + "/over-socks",
                new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", config.getSOCKSPort())));
            // The second element of the answer is compared with the server's body text.
            assertEquals("over socks", answer[1]);
        } finally {
            config.setEnableSOCKSProxy(socks);
            config.setSupportsH2(h2);
            // The proxy re-applies its configuration after the restore, so the SOCKS listener and
            // HTTP/2 setting go back to how they were.
            CharlesContext.getInstance().getProxyManager().applyProxyConfiguration();
            server.stop(0);
        }
    }

    @Test
    void externalHttpProxyFilledAndEnabled() throws Exception {
        CharlesConfiguration configuration = CharlesContext.getInstance().getConfiguration();
        ExternalProxyConfiguration before = configuration.getExternalProxyConfiguration();
        try {
            JDialog dialog = open("Proxy", "External Proxy Settings\u2026");
            onEdt(() -> {
                button(dialog, "Use external proxy servers").doClick();
                // Row 0 of the scheme table is switched on and selected, so the host and port
                // fields below show that row; the assertions expect it to be the HTTP scheme.
                JTable schemes = showing(dialog, JTable.class, t -> true);
                schemes.setValueAt(Boolean.TRUE, 0, 0);
                schemes.getSelectionModel().setSelectionInterval(0, 0);
                List<JTextField> host = fields(dialog, "Proxy server:");
                host.get(0).setText("upstream.example");
                // The port field is taken to be the component right after the host field in the
                // same parent.
                List<Component> siblings = Arrays.asList(host.get(0).getParent().getComponents());
                ((JTextField) siblings.get(siblings.indexOf(host.get(0)) + 1)).setText("3128");
                return null;
            });
            close(dialog, "OK");
            ExternalProxyConfiguration config = configuration.getExternalProxyConfiguration();
            assertTrue(config.isEnabled());
            assertTrue(config.getConfigurations().get(com.xk72.proxy.ProxyServer.SCHEME_HTTP).isActive());
            assertEquals("upstream.example", config.getConfigurations().get(com.xk72.proxy.ProxyServer.SCHEME_HTTP).getHost());
            assertEquals(3128, config.getConfigurations().get(com.xk72.proxy.ProxyServer.SCHEME_HTTP).getPort());
        } finally {
            // The configuration is read again after OK, so the restore acts on the object now in
            // use.
            ExternalProxyConfiguration config = configuration.getExternalProxyConfiguration();
            config.setEnabled(before.isEnabled());
            config.getConfigurations().get(com.xk72.proxy.ProxyServer.SCHEME_HTTP).getMutable().setActive(false);
            CharlesContext.getInstance().getProxyManager().applyExternalProxy();
        }
    }

    @Test
    void throttlePresetChosenInTheDialog() throws Exception {
        CharlesContext ctx = CharlesContext.getInstance();
        ThrottlingConfiguration config = ctx.getConfiguration().getThrottlingConfiguration();
        ThrottlingConfiguration.ThrottleSetting setting = config.getGlobalThrottleSetting();
        double down = setting.getBandwidthDown();
        ThrottlingConfiguration.PermanentThrottlePreset preset = null;
        // The loop keeps the last preset that differs from the current global setting. If the
        // current setting matches the last preset, the one before it is chosen.
        for (ThrottlingConfiguration.PermanentThrottlePreset p : ThrottlingConfiguration.PRESETS) {
            if (!p.contentEquals(setting)) {
                preset = p;
            }
        }
        ThrottlingConfiguration.PermanentThrottlePreset chosen = preset;
        ThrottlingConfiguration.ThrottleSetting old = new ThrottlingConfiguration.ThrottleSetting();
        // The values are copied into a separate setting, not kept by reference, so changes the
        // dialog makes to setting in place don't reach the snapshot.
        copy(setting, old);
        try {
            JDialog dialog = open("Proxy", "Throttle Settings\u2026");
            onEdt(() -> {
                button(dialog, "Enable Throttling").setSelected(true);
                JComboBox<?> presets = showing(dialog, JComboBox.class, c -> {
                    for (int i = 0; i < c.getItemCount(); i++) {
                        // Presets are compared by identity, so the combo found is the one that
                        // holds this exact preset object.
                        if (c.getItemAt(i) == chosen) {
                            return true;
                        }
                    }
                    return false;
                });
                presets.setSelectedItem(chosen);
                return null;
            });
            close(dialog, "OK");
            assertTrue(ctx.getProxyManager().isThrottlingEnabled());
            // The failure message names the chosen preset and the bandwidth the global setting had
            // before.
            assertTrue(chosen.contentEquals(config.getGlobalThrottleSetting()), chosen.getName() + " applied, was " + down);
        } finally {
            ctx.getProxyManager().setThrottlingEnabled(false);
            config.configure(old);
        }
    }

    @Test
    void sslLocationAddedInTheDialogIsDecrypted() throws Exception {
        CharlesContext ctx = CharlesContext.getInstance();
        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();
        LocationPatternConfiguration locations = config.getSSLLocations();
        boolean decrypt = config.isDecryptSSL();
        // The HTTPS server answers with the text "decrypted"; SslProxyingTest supplies both it and
        // a client context for the connection.
        HttpsServer server = SslProxyingTest.httpsServer("decrypted");
        int port = server.getAddress().getPort();
        try {
            JDialog dialog = open("Proxy", "SSL Proxying Settings\u2026");
            onEdt(() -> {
                selectTab(dialog, ctx.getBundle().getString("settings.proxy.ssl.name"));
                button(dialog, "Enable SSL Proxying").setSelected(true);
                return null;
            });
            addLocation(dialog, "127.0.0.1", port);
            close(dialog, "OK");
            assertTrue(config.isDecryptSSL());
            assertTrue(config.getSSLLocations().getLocationPatterns().stream().anyMatch(p -> p.toString().contains(String.valueOf(port))),
                "location saved: " + config.getSSLLocations().getLocationPatterns());

            // The HTTPS request goes through the GUI proxy, using the client context from
            // SslProxyingTest for its TLS.
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/ssl-decrypted").openConnection(GuiProgram.proxy());
            connection.setSSLSocketFactory(SslProxyingTest.clientContext().getSocketFactory());
            // Connection close asks for the connection not to be kept open after this one
            // exchange.
            connection.setRequestProperty("Connection", "close");
            assertEquals("decrypted", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            connection.disconnect();
            Transaction tx = HeadlessProgram.awaitTransaction(t -> "/ssl-decrypted".equals(t.getPath()));
            assertNotNull(tx, "the proxy decrypted the request");
            // A recorded path with protocol https shows the proxy read the request inside TLS, not
            // just a tunnel to the server.
            assertEquals("https", tx.getProtocol());
        } finally {
            config.setSSLLocations(locations);
            config.setDecryptSSL(decrypt);
            ctx.getProxyManager().applyProxyConfiguration();
            server.stop(0);
        }
    }

    /**
     * Copies all ten throttle values one by one; used to take a snapshot that the dialog can't
     * change.
     */
    private static void copy(ThrottlingConfiguration.ThrottleSetting from, ThrottlingConfiguration.ThrottleSetting to) {
        to.setBandwidthDown(from.getBandwidthDown());
        to.setBandwidthUp(from.getBandwidthUp());
        to.setUtilisationDown(from.getUtilisationDown());
        to.setUtilisationUp(from.getUtilisationUp());
        to.setLatency(from.getLatency());
        to.setReliability(from.getReliability());
        to.setMtu(from.getMtu());
        to.setStability(from.getStability());
        to.setLowQuality(from.getLowQuality());
        to.setHighQuality(from.getHighQuality());
    }

    // ---- helpers, also used by the tool settings GUI tests

    /**
     * Clicks the menu item later on the event thread and waits for the dialog it opens.
     */
    public static JDialog open(String menu, String item) throws Exception {
        // The menu item is looked up on the event thread, then opened with no owner window.
        JMenuItem menuItem = onEdt(() -> GuiProgram.menuItem(menu, item));
        return openFrom(null, menuItem);
    }

    /**
     * Clicks the button later on the event thread (it may open a modal dialog) and waits for a new dialog.
     */
    public static JDialog openFrom(Window owner, AbstractButton button) throws Exception {
        // form panels keep their dialog hidden between edits, so a dialog that was not showing counts as new
        List<Window> before = onEdt(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing).collect(java.util.stream.Collectors.toList()));
        clickLater(button);
        // waitForDialog gets the earlier windows and the button's text to find the dialog the
        // click opened.
        return GuiProgram.waitForDialog(before, button.getText());
    }

    public static void clickLater(AbstractButton button) {
        // doClick runs later on the event thread; if it opens a modal dialog, that blocks the
        // event thread, not the caller.
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Presses the showing button and waits for the dialog to close.
     */
    public static void close(JDialog dialog, String buttonText) throws Exception {
        // The button is found on the event thread, then clicked later so a modal dialog it may
        // open can't block the test thread.
        clickLater(onEdt(() -> button(dialog, buttonText)));
        waitClosed(dialog);
    }

    public static void waitClosed(JDialog dialog) throws Exception {
        // Polls up to 100 times, 50 ms apart, about 5 seconds, reading isShowing on the event
        // thread each time.
        for (int i = 0; i < 100 && onEdt(dialog::isShowing); i++) {
            Thread.sleep(50);
        }
        assertFalse(onEdt(dialog::isShowing), dialog.getTitle() + " closed");
    }

    /**
     * The showing button with the text.
     */
    public static AbstractButton button(Container root, String text) {
        // The text must match exactly, and only a showing button counts, so same-named buttons on
        // hidden tabs are skipped; the first match is returned.
        for (AbstractButton b : GuiProgram.find(root, AbstractButton.class)) {
            if (text.equals(b.getText()) && b.isShowing()) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Returns the first component of the type that is showing and passes the test; throws
     * AssertionError if none does.
     */
    public static <T extends Component> T showing(Container root, Class<T> type, Predicate<T> test) {
        for (T c : GuiProgram.find(root, type)) {
            if (c.isShowing() && test.test(c)) {
                return c;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    /**
     * The text fields that follow the showing labels with the text, in order.
     */
    public static List<JTextField> fields(Container root, String label) {
        List<JTextField> found = new ArrayList<>();
        for (JLabel l : GuiProgram.find(root, JLabel.class)) {
            if (label.equals(l.getText()) && l.isShowing()) {
                // The field is taken to be the label's next sibling in its parent's order; a
                // different component there makes the cast fail.
                List<Component> siblings = Arrays.asList(l.getParent().getComponents());
                found.add((JTextField) siblings.get(siblings.indexOf(l) + 1));
            }
        }
        // An empty result fails at once with the label's text, so callers can use get(0) without
        // checking.
        assertFalse(found.isEmpty(), "no field " + label);
        return found;
    }

    /**
     * Presses the first showing Add button of a locations table, fills host and port in its Edit Location
     * dialog and presses OK there.
     */
    public static void addLocation(JDialog dialog, String host, int port) throws Exception {
        // The button helper returns the first showing Add, so on a dialog with several location
        // tables this is the first table's.
        JDialog editor = openFrom(dialog, onEdt(() -> button(dialog, "Add")));
        onEdt(() -> {
            fields(editor, "Host:").get(0).setText(host);
            fields(editor, "Port:").get(0).setText(String.valueOf(port));
            return null;
        });
        close(editor, "OK");
    }

    /**
     * Presses the button, which shows a file chooser, and approves the file in it.
     */
    public static void chooseFile(JDialog owner, AbstractButton button, File file) throws Exception {
        JDialog chooserDialog = openFrom(owner, button);
        onEdt(() -> {
            // The chooser is taken to be the first JFileChooser in the dialog's content pane.
            JFileChooser chooser = GuiProgram.find(chooserDialog.getContentPane(), JFileChooser.class).get(0);
            chooser.setSelectedFile(file);
            // approveSelection acts as pressing the chooser's approve button, which closes the
            // chooser dialog waited for below.
            chooser.approveSelection();
            return null;
        });
        waitClosed(chooserDialog);
    }

    /**
     * True when any showing table in the tree is editing a cell; used to tell whether the edit
     * started by Add is still active.
     */
    private static boolean editing(Container root) {
        for (JTable table : GuiProgram.find(root, JTable.class)) {
            if (table.isShowing() && table.isEditing()) {
                return true;
            }
        }
        return false;
    }
}
