package com.xk72.charles.gui.session.popups;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.ssl.SslProxyingSupport;
import com.xk72.charles.tools.LocationSelectingTool;
import com.xk72.charles.tools.LocationUsingTool;
import com.xk72.charles.tools.MapLocalTool;
import com.xk72.charles.tools.MapTool;
import com.xk72.charles.tools.NoCachingTool;
import com.xk72.charles.tools.breakpoints.BreakpointsTool;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.net.Location;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.await;
import static com.xk72.charles.gui.GuiProgram.awaitChooser;
import static com.xk72.charles.gui.GuiProgram.session;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The session window's popup menus, opened by a popup click in the structure tree as the mouse handler shows them.
 */
class SessionPopupsGuiTest {

    /**
     * Kept so pathTo can bring the session window to the front before selecting.
     */
    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void copyURLFromTransactionPopup() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "copied"));
        try {
            Transaction t = record(server, "/popups/copy");
            JPopupMenu popup = popup(t);
            assertTrue(popup instanceof TransactionPopupMenu, "transaction popup: " + popup);
            click(popup, "Copy URL");
            // Read on the event thread after the click has run. The clipboard must hold exactly
            // the transaction's URL.
            String copied = GuiProgram.onEdt(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            assertEquals(t.toURL().toString(), copied);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void focusAndIgnoreHostFromPopup() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "focus"));
        CharlesContext ctx = CharlesContext.getInstance();
        LocationPatternConfiguration focus = ctx.getConfiguration().getFocusConfiguration().getHosts();
        LocationPatternConfiguration ignore = ctx.getConfiguration().getRecordingConfiguration().getIgnoreHosts();
        // Stays null until a host is found, so the cleanup only touches the pattern lists when
        // there is a location to take out.
        Host host = null;
        try {
            host = host(record(server, "/popups/focus"));
            Location location = host.toLocation();
            JPopupMenu popup = popup(host);
            assertTrue(popup instanceof HostPopupMenu, "host popup: " + popup);
            click(popup, "Focus");
            assertTrue(focus.containsMatch(new DefaultLocationMatch(location)), "focused " + location);
            // The same item toggles: a second click on a fresh popup takes the focus off again.
            click(popup(host), "Focus");
            assertFalse(focus.containsMatch(new DefaultLocationMatch(location)), "focus taken off " + location);

            click(popup(host), "Ignore");
            assertTrue(ignore.containsMatch(new DefaultLocationMatch(location)), "ignored " + location);
            // This request goes to the ignored host. An absent transaction can't be awaited, so a
            // fixed pause stands in, and a recording that shows up later than that would go
            // unnoticed.
            HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + "/popups/ignored", GuiProgram.proxy());
            Thread.sleep(500);
            assertTrue(HeadlessProgram.transactions().stream().noneMatch(x -> "/popups/ignored".equals(x.getPath())), "an ignored host is not recorded");
            click(popup(host), "Ignore");
            assertFalse(ignore.containsMatch(new DefaultLocationMatch(location)), "ignore taken off " + location);
        } finally {
            if (host != null) {
                Location location = host.toLocation();
                // Runs even when an assertion fails between the two clicks, so no focus or ignore
                // pattern is left behind for later tests. Collection removal matches by equals, so
                // a new match for the same location is enough.
                focus.getLocationPatterns().remove(new DefaultLocationMatch(location));
                ignore.getLocationPatterns().remove(new DefaultLocationMatch(location));
            }
            server.stop(0);
        }
    }

    @Test
    void toolsForHostFromPopup() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "tools"));
        CharlesContext ctx = CharlesContext.getInstance();
        BreakpointsTool breakpoints = ctx.getTool(BreakpointsTool.class);
        NoCachingTool noCaching = ctx.getTool(NoCachingTool.class);
        MapTool mapRemote = ctx.getTool(MapTool.class);
        MapLocalTool mapLocal = ctx.getTool(MapLocalTool.class);
        // Saved because clicking a tool's item switches the tool on, as asserted below. Both
        // states are put back in the finally block.
        boolean breakpointsActive = breakpoints.isActive();
        boolean noCachingActive = noCaching.isActive();
        Location location = null;
        try {
            Host host = host(record(server, "/popups/tools"));
            location = host.toLocation();
            for (LocationSelectingTool tool : new LocationSelectingTool[]{breakpoints, noCaching}) {
                click(popup(host), tool.getName());
                assertTrue(tool.isSelectedLocation(location), tool.getName() + " has " + location);
                assertTrue(((CharlesTool) tool).isActive(), tool.getName() + " switched on");
                click(popup(host), tool.getName());
                assertFalse(tool.isSelectedLocation(location), tool.getName() + " no longer has " + location);
            }
            for (LocationUsingTool tool : new LocationUsingTool[]{mapRemote, mapLocal}) {
                JPopupMenu popup = popup(host);
                // Mapping tools open an editor, so their item text ends with an ellipsis.
                JMenuItem item = item(popup, tool.getName() + "\u2026");
                // A direct doClick would block inside onEdt until the modal editor closed. So the
                // click is queued and onEdt returns first, and clearing the selected path closes
                // the popup.
                GuiProgram.onEdt(() -> {
                    // the tool's editor is a modal dialog
                    java.awt.EventQueue.invokeLater(item::doClick);
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                    return null;
                });
                // Polled from the test thread, since the editor only shows once the queued click
                // has run.
                JDialog editor = awaitDialog("Edit Mapping");
                GuiProgram.onEdt(() -> {
                    for (javax.swing.JLabel label : GuiProgram.find(editor.getContentPane(), javax.swing.JLabel.class)) {
                        if ("Local path:".equals(label.getText())) {
                            // Map Local's local path, the field after its label
                            Container row = label.getParent();
                            // Takes the component that follows the label in the same container.
                            // This relies on the editor laying the field out right after its
                            // label.
                            Component field = row.getComponent(java.util.Arrays.asList(row.getComponents()).indexOf(label) + 1);
                            ((JTextField) field).setText(Files.createTempDirectory("maplocal").toString());
                        }
                    }
                    GuiProgram.button(editor, "OK").doClick();
                    return null;
                });
                // The lambda needs an effectively final copy, because location is assigned more
                // than once.
                Location shown = location;
                assertTrue(await(() -> tool.isUsingLocation(shown)), tool.getName() + " maps " + location);
            }
        } finally {
            // Location is null if recording failed. removeMappings checks for that; the two
            // deselect calls get it as it is.
            breakpoints.deselectLocation(location);
            noCaching.deselectLocation(location);
            removeMappings(location);
            breakpoints.activate(breakpointsActive);
            noCaching.activate(noCachingActive);
            server.stop(0);
        }
    }

    @Test
    void enableSslProxyingFromPopup() throws Exception {
        ProxyConfiguration proxyConfiguration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        boolean decrypt = proxyConfiguration.isDecryptSSL();
        SslProxyingSupport ssl = new SslProxyingSupport();
        Location location = null;
        // Port 0 picks a free port, bound to loopback only. The listener never answers; it only
        // gives the CONNECT a real target.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            // a tunnel through the proxy, recorded as a CONNECT to the host
            try (Socket socket = new Socket("127.0.0.1", GuiProgram.proxyPort())) {
                OutputStream out = socket.getOutputStream();
                out.write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = socket.getInputStream();
                // Twelve bytes is exactly the length of "HTTP/1.1 200". The test reads just that
                // prefix and accepts either HTTP version.
                byte[] head = new byte[12];
                assertEquals(12, in.readNBytes(head, 0, 12));
                assertTrue(new String(head, StandardCharsets.US_ASCII).startsWith("HTTP/1.1 200") || new String(head, StandardCharsets.US_ASCII).startsWith("HTTP/1.0 200"));
                // The proxy's onward connection is accepted and closed at once, so the tunnel ends
                // without any TLS traffic.
                server.accept().close();
            }
            // A response header means the CONNECT has been answered, so its transaction sits under
            // the host node.
            Transaction tunnel = HeadlessProgram.awaitTransaction(t -> t.getPort() == port && t.getResponseHeader() != null);
            assertNotNull(tunnel, "tunnel recorded");
            Host host = host(tunnel);
            location = host.toLocation();
            // Switched on before the popup is built; the saved value is restored in finally.
            proxyConfiguration.setDecryptSSL(true);
            JPopupMenu popup = popup(host);
            click(popup, "Enable SSL Proxying");
            assertTrue(ssl.isSelectedLocation(location), "SSL proxying on for " + location);
            // Once the host is selected, the item's text changes to Disable, so a fresh popup is
            // needed.
            click(popup(host), "Disable SSL Proxying");
            assertFalse(ssl.isSelectedLocation(location), "SSL proxying off for " + location);
        } finally {
            // Only still selected if an assertion failed before the Disable click.
            if (location != null && ssl.isSelectedLocation(location)) {
                ssl.deselectLocation(location);
            }
            proxyConfiguration.setDecryptSSL(decrypt);
        }
    }

    @Test
    void repeatFromPopup() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "repeated"));
        try {
            Transaction t = record(server, "/popups/repeat");
            click(popup(t), "Repeat");
            // The repeat is a new transaction with the same path. Identity tells it apart from the
            // original.
            assertNotNull(HeadlessProgram.awaitTransaction(x -> x != t && "/popups/repeat".equals(x.getPath()) && x.getResponseHeader() != null), "repeated request recorded");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void clearFromHostAndMultipleNodePopups() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "cleared"));
        try {
            Transaction one = record(server, "/popups/clear/one");
            Transaction two = record(server, "/popups/clear/two");
            JPopupMenu popup = popup(one, two);
            assertTrue(popup instanceof MultipleNodePopupMenu, "multiple node popup: " + popup);
            click(popup, "Clear");
            // Awaited rather than checked once. The transactions are compared by identity, so a
            // later one with the same path would not count.
            assertTrue(await(() -> HeadlessProgram.transactions().stream().noneMatch(x -> x == one || x == two)), "both transactions cleared");

            Transaction three = record(server, "/popups/clear/three");
            Host host = host(three);
            click(popup(host), "Clear");
            // The host node covers everything recorded on this server's port, so no transaction on
            // that port may remain.
            assertTrue(await(() -> HeadlessProgram.transactions().stream().noneMatch(x -> x.getPort() == server.getAddress().getPort())), "the host's transactions cleared");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void exportFromPopup() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "exported"));
        Path dir = Files.createTempDirectory("popupexport");
        try {
            Transaction one = record(server, "/popups/export/one");
            Transaction two = record(server, "/popups/export/two");
            JMenuItem export = item(popup(one, two), "Export Session\u2026");
            GuiProgram.onEdt(() -> {
                java.awt.EventQueue.invokeLater(export::doClick);
                MenuSelectionManager.defaultManager().clearSelectedPath();
                return null;
            });
            JFileChooser chooser = awaitChooser();
            // The .har name picks the filter that accepts it. The loop doesn't stop at the first
            // match, so the last accepting filter wins.
            File file = dir.resolve("popup-export.har").toFile();
            GuiProgram.onEdt(() -> {
                for (javax.swing.filechooser.FileFilter filter : chooser.getChoosableFileFilters()) {
                    if (filter.accept(file)) {
                        chooser.setFileFilter(filter);
                    }
                }
                chooser.setSelectedFile(file);
                chooser.approveSelection();
                return null;
            });
            // A non-empty file may still be being written, so the test pauses briefly before
            // reading it whole.
            assertTrue(await(() -> file.length() > 0), "export written");
            Thread.sleep(300);
            String har = Files.readString(file.toPath());
            assertTrue(har.contains("/popups/export/one") && har.contains("/popups/export/two"), har);
        } finally {
            server.stop(0);
        }
    }

    // helpers

    private static Transaction record(HttpServer server, String path) throws Exception {
        HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + path, GuiProgram.proxy());
        // Matching the port as well keeps out transactions with the same path recorded against
        // other servers. A response header means the response has arrived.
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath()) && t.getPort() == server.getAddress().getPort() && t.getResponseHeader() != null);
        assertNotNull(recorded, "recorded " + path);
        return recorded;
    }

    /**
     * The structure tree's path to the transaction, found by selecting it there.
     */
    private static TreePath pathTo(Transaction transaction) throws Exception {
        // Retried until the session can select the transaction, since it may not be in the tree
        // yet. Tab 0 is selected so the active navigator is the structure tree that tree() casts.
        assertTrue(await(() -> {
            SessionFrame session = session();
            frame.bringToFront(session);
            GuiProgram.find(session, JTabbedPane.class).get(0).setSelectedIndex(0);
            return session.select(transaction);
        }), "selected " + transaction.getPath());
        return GuiProgram.onEdt(() -> tree().getSelectionPath());
    }

    private static JTree tree() {
        // Cast to JTree: this only holds while the structure tab is the active one.
        return (JTree) session().activeNavigator().getComponent();
    }

    /**
     * The host node above the transaction in the structure tree.
     */
    private static Host host(Transaction transaction) throws Exception {
        for (Object node : pathTo(transaction).getPath()) {
            if (node instanceof Host) {
                return (Host) node;
            }
        }
        throw new AssertionError("no host above " + transaction.getPath());
    }

    private static JPopupMenu popup(Host host) throws Exception {
        // The popup for a host needs the host's tree path. It is taken from any recorded
        // transaction whose parent chain reaches that host.
        Transaction any = HeadlessProgram.awaitTransaction(t -> {
            for (ModelNode node = t; node != null; node = node.getParent()) {
                if (node == host) {
                    return true;
                }
            }
            return false;
        });
        TreePath transactionPath = pathTo(any);
        for (int i = 0; i < transactionPath.getPathCount(); i++) {
            if (transactionPath.getPathComponent(i) == host) {
                // Cuts the transaction's path off at the host, so the host row itself is selected.
                TreePath hostPath = new TreePath(java.util.Arrays.copyOf(transactionPath.getPath(), i + 1));
                GuiProgram.onEdt(() -> {
                    tree().setSelectionPath(hostPath);
                    return null;
                });
                return popupAt(hostPath);
            }
        }
        throw new AssertionError("host not in the tree");
    }

    /**
     * Selects the transactions in the structure tree and opens the popup on the first, as a right click does.
     */
    private static JPopupMenu popup(Transaction... transactions) throws Exception {
        TreePath[] paths = new TreePath[transactions.length];
        for (int i = 0; i < transactions.length; i++) {
            paths[i] = pathTo(transactions[i]);
        }
        GuiProgram.onEdt(() -> {
            tree().setSelectionPaths(paths);
            return null;
        });
        // The popup opens on the first path. With no transactions given, this index is out of
        // bounds.
        return popupAt(paths[0]);
    }

    private static JPopupMenu popupAt(TreePath path) throws Exception {
        return GuiProgram.onEdt(() -> {
            // Clears any menu a previous step left open, so the popup read below is the new one.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            JTree tree = tree();
            tree.scrollPathToVisible(path);
            Rectangle bounds = tree.getPathBounds(path);
            assertNotNull(bounds, "row shown for " + path);
            // A right-button press flagged as a popup trigger, two pixels into the row and at its
            // vertical middle. Dispatched on the event thread, so the popup is showing when the
            // selected path is read.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                bounds.x + 2, bounds.y + bounds.height / 2, 1, true, MouseEvent.BUTTON3));
            MenuElement[] selected = MenuSelectionManager.defaultManager().getSelectedPath();
            assertTrue(selected.length > 0 && selected[0] instanceof JPopupMenu, "a popup menu shown");
            return (JPopupMenu) selected[0];
        });
    }

    private static JMenuItem item(JPopupMenu popup, String text) throws Exception {
        return GuiProgram.onEdt(() -> {
            StringBuilder items = new StringBuilder();
            for (Component c : popup.getComponents()) {
                if (c instanceof JMenuItem) {
                    // Exact text, ellipsis included. On a miss the error lists the item texts that
                    // were seen.
                    if (text.equals(((JMenuItem) c).getText())) {
                        return (JMenuItem) c;
                    }
                    items.append(((JMenuItem) c).getText()).append(", ");
                }
            }
            throw new AssertionError("no popup item " + text + " among " + items);
        });
    }

    private static void click(JPopupMenu popup, String text) throws Exception {
        JMenuItem item = item(popup, text);
        GuiProgram.onEdt(() -> {
            // A disabled item would make the click do nothing. This check makes it fail here
            // instead of at a later assertion.
            assertTrue(item.isEnabled(), text + " enabled");
            item.doClick();
            // Closes the popup after the click, so the next popupAt starts with no menu open.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
    }

    private static void removeMappings(Location location) {
        if (location == null) {
            return;
        }
        CharlesContext ctx = CharlesContext.getInstance();
        ((com.xk72.charles.tools.MapTool$MapConfiguration) ctx.getTool(MapTool.class).getConfiguration()).getMappings()
            .removeIf(m -> location.equals(((com.xk72.charles.tools.MapTool$MapConfiguration$MapMapping) m).getSourceLocation()));
        ((com.xk72.charles.tools.MapLocalTool$MapLocalConfiguration) ctx.getTool(MapLocalTool.class).getConfiguration()).getMappings()
            .removeIf(m -> location.equals(((com.xk72.charles.tools.MapLocalTool$MapLocalConfiguration$MapLocalMapping) m).getSourceLocation()));
    }

    private static JDialog awaitDialog(String title) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, before failing.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }
}
