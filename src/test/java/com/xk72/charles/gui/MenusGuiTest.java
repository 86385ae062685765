/*
 * Drives the main window's menus and toolbar against a live proxy. Each test clicks a menu item or
 * toolbar button, then waits for the effect on ProxyManager, the proxy configuration, the SSL
 * manager or a session, often sending real requests through the proxy to a local HttpServer from
 * HeadlessProgram to see which session records them. All tests share one program and the frame and
 * proxyManager fields set in start(). Tests that change recording, SSL proxying or throttling undo
 * those changes in finally, and restoreRecording and showRecordingSession leave the original
 * recording session in front. Clicks are posted with invokeLater and results are polled with
 * await, because a clicked item may open a modal dialog.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.proxy.charles.ProxyManager;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.await;
import static com.xk72.charles.gui.GuiProgram.awaitChooser;
import static com.xk72.charles.gui.GuiProgram.session;
import static com.xk72.charles.gui.GuiProgram.texts;
import static com.xk72.charles.gui.GuiProgram.waitForDialog;
import static com.xk72.charles.gui.SettingsDialogsGuiTest.close;
import static com.xk72.charles.gui.SettingsDialogsGuiTest.open;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The main window's menu and toolbar jobs: File > New Session, Edit > Clear Session, the recording, SSL
 * proxying and throttling toggles of the Proxy menu, Help > About and the root certificate items.
 */
class MenusGuiTest {

    /**
     * Set once in start() and shared by all tests.
     */
    private static CharlesFrame frame;
    /**
     * The program's proxy manager, read once in start().
     */
    private static ProxyManager proxyManager;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
        proxyManager = CharlesContext.getInstance().getProxyManager();
    }

    @Test
    void newSessionRecordsIntoANewWindow() throws Exception {
        // The session recording before the test; restoreRecording puts it back in finally.
        Session recording = proxyManager.getSession();
        SessionFrame created = null;
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "new"));
        try {
            click("File", "New Session");
            // Waits for three things together: recording has moved to another session, a
            // SessionFrame is selected, and that frame shows the session now recording.
            assertTrue(await(() -> proxyManager.getSession() != recording && frame.getSelectedFrame() instanceof SessionFrame
                && ((SessionFrame) frame.getSelectedFrame()).getSession() == proxyManager.getSession()), "new session window in front and recording");
            created = GuiProgram.onEdt(() -> (SessionFrame) frame.getSelectedFrame());
            Session session = created.getSession();
            GuiProgram.record(server, "/menus/new");
            assertTrue(await(() -> holds(session, "/menus/new")), "request recorded into the new session");
            // Checked only after the new session holds the request.
            assertFalse(holds(recording, "/menus/new"), "not into the old one");
        } finally {
            server.stop(0);
            restoreRecording(recording);
            if (created != null) {
                // A final copy for the lambda, since created is reassigned above.
                SessionFrame closing = created;
                GuiProgram.onEdt(() -> {
                    // Marked clean so Close Session raises no save question, and brought to the
                    // front so Close Session acts on this window.
                    closing.getSession().setDirty(false);
                    frame.bringToFront(closing);
                    return null;
                });
                click("File", "Close Session");
                assertTrue(await(() -> !GuiProgram.find(frame.getContentPane(), SessionFrame.class).contains(closing)), "new session closed");
            }
            GuiProgram.showRecordingSession();
        }
    }

    @Test
    void clearSessionEmptiesTheSession() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "clear"));
        try {
            GuiProgram.record(server, "/menus/clear");
            // Confirms the request arrived before the clear, so an empty session afterwards shows
            // the clear removed it.
            assertNotNull(HeadlessProgram.awaitTransaction(t -> "/menus/clear".equals(t.getPath())), "recorded");
        } finally {
            server.stop(0);
        }
        GuiProgram.showRecordingSession();
        JDialog confirm = open("Edit", "Clear Session");
        // Answers the confirmation with its Clear button.
        close(confirm, "Clear Session", "Clear");
        assertTrue(await(() -> HeadlessProgram.transactions(proxyManager.getSession()).isEmpty()), "session cleared");
    }

    @Test
    void stopRecordingLeavesRequestsUnrecorded() throws Exception {
        Session recording = proxyManager.getSession();
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "stopped"));
        try {
            GuiProgram.showRecordingSession();
            click("Proxy", "Stop Recording");
            // Stopped recording shows as no session on the proxy manager, and the menu item's text
            // changes to Start Recording.
            assertTrue(await(() -> proxyManager.getSession() == null), "recording stopped");
            assertEquals("Start Recording", GuiProgram.onEdt(() -> item("Proxy", "Start Recording").getText()));
            // Sent while stopped; checked below to be absent from the session.
            GuiProgram.record(server, "/menus/unrecorded");

            click("Proxy", "Start Recording");
            // Start Recording records into the session whose window is in front, which
            // showRecordingSession put there before the stop.
            assertTrue(await(() -> proxyManager.getSession() == recording), "recording again into the session in front");
            GuiProgram.record(server, "/menus/recorded");
            assertTrue(await(() -> holds(recording, "/menus/recorded")), "recorded after starting again");
            // Checked only after the later request has been recorded.
            assertFalse(holds(recording, "/menus/unrecorded"), "the request sent while stopped is not recorded");
        } finally {
            server.stop(0);
            restoreRecording(recording);
        }
    }

    @Test
    void sslProxyingAndThrottlingToggleFromTheProxyMenu() throws Exception {
        ProxyConfiguration configuration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        try {
            click("Proxy", "Start SSL Proxying");
            assertTrue(await(configuration::isDecryptSSL), "SSL proxying on");
            // The menu item's text changes from Start to Stop once SSL proxying is on.
            assertTrue(await(() -> item("Proxy", "Stop SSL Proxying") != null));
            click("Proxy", "Stop SSL Proxying");
            assertTrue(await(() -> !configuration.isDecryptSSL()), "SSL proxying off");

            click("Proxy", "Start Throttling");
            assertTrue(await(proxyManager::isThrottlingEnabled), "throttling on");
            // The throttling indicator is read straight from the frame's status bar field.
            assertTrue(await(() -> frame.throttlingIndicatorLabel.isVisible()), "throttling shown in the status bar");
            click("Proxy", "Stop Throttling");
            assertTrue(await(() -> !proxyManager.isThrottlingEnabled()), "throttling off");
        } finally {
            GuiProgram.onEdt(() -> {
                // Turns SSL proxying and throttling off whatever point the test reached, and
                // applies the changed configuration through the proxy manager.
                configuration.setDecryptSSL(false);
                proxyManager.applyProxyConfiguration();
                proxyManager.setThrottlingEnabled(false);
                return null;
            });
        }
    }

    @Test
    void webInterfaceSettingsShowsDisabled() throws Exception {
        // the web interface is not part of the build
        assertFalse(GuiProgram.onEdt(() -> item("Proxy", "Web Interface Settings").isEnabled()));
    }

    @Test
    void aboutShowsTheProgramAndJava() throws Exception {
        JDialog about = open("Help", "About");
        assertEquals("About", about.getTitle());
        String text = GuiProgram.onEdt(() -> texts(about));
        // The About text must contain both the frame's title and the running Java version.
        assertTrue(text.contains(frame.getTitle()) && text.contains(System.getProperty("java.version")), text);
        close(about, "About", "OK");
    }

    @Test
    void exportRootCertificateAsPkcs12() throws Exception {
        Path dir = Files.createTempDirectory("r2p12");
        JDialog ask = open("Help", "SSL Proxying", "Export Root Certificate and Private Key\u2026");
        GuiProgram.onEdt(() -> {
            // The first password field; the same password must open the written PKCS12 store
            // below.
            GuiProgram.find(ask.getContentPane(), JPasswordField.class).get(0).setText("secret-r2");
            return null;
        });
        close(ask, "password", "OK");
        // The chooser appears only after the password dialog closes, so it is awaited rather than
        // looked up inside that dialog.
        JFileChooser chooser = awaitChooser();
        GuiProgram.onEdt(() -> {
            chooser.setSelectedFile(dir.resolve("exported").toFile());
            chooser.approveSelection();
            return null;
        });
        // The chooser was given exported with no extension; the program is expected to add .p12.
        File p12 = dir.resolve("exported.p12").toFile();
        // length() is 0 for a missing file, so this waits for a written, non-empty file.
        assertTrue(await(() -> p12.length() > 0), "exported.p12 written");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            store.load(in, "secret-r2".toCharArray());
        }
        // Only the first alias is checked: it must be a key entry whose certificate equals the
        // current root.
        String alias = store.aliases().nextElement();
        assertTrue(store.isKeyEntry(alias), "holds the private key");
        assertEquals(CharlesContext.getInstance().getSSLManager().getRootCertificate(), store.getCertificate(alias));
    }

    @Test
    void resetRootCertificateMakesANewOne() throws Exception {
        X509Certificate old = CharlesContext.getInstance().getSSLManager().getRootCertificate();
        Path pem = CharlesContext.getInstance().getSSLManager().getCACertificateFile().toPath();
        String oldPem = Files.readString(pem);
        JDialog confirm = open("Help", "SSL Proxying", "Reset Charles Root Certificate\u2026");
        close(confirm, "Reset Charles Root Certificate", "Reset");
        // The SSL manager's root changes after the confirmation, so the change is polled.
        assertTrue(await(() -> !old.equals(CharlesContext.getInstance().getSSLManager().getRootCertificate())), "a new root certificate");
        X509Certificate made = CharlesContext.getInstance().getSSLManager().getRootCertificate();
        // The new root must be inside its validity dates and self-signed, which verify checks with
        // its own public key.
        made.checkValidity();
        made.verify(made.getPublicKey());
        assertNotEquals(oldPem, Files.readString(pem), "the PEM file holds the new root");
    }

    @Test
    void toolbarButtonsDoWhatTheirMenuItemsDo() throws Exception {
        Session recording = proxyManager.getSession();
        ProxyConfiguration configuration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "toolbar"));
        try {
            GuiProgram.showRecordingSession();
            // Toolbar buttons are matched by tooltip, which switches between Start and Stop with
            // their state, as the menu item text does.
            toolbarClick(b -> "Stop Recording".equals(b.getToolTipText()));
            assertTrue(await(() -> proxyManager.getSession() == null), "record button stops recording");
            assertTrue(await(() -> item("Proxy", "Start Recording") != null), "the menu item follows");
            toolbarClick(b -> "Start Recording".equals(b.getToolTipText()));
            assertTrue(await(() -> proxyManager.getSession() == recording), "record button starts recording");

            toolbarClick(b -> "Start SSL Proxying".equals(b.getToolTipText()));
            assertTrue(await(configuration::isDecryptSSL), "SSL button turns SSL proxying on");
            toolbarClick(b -> "Stop SSL Proxying".equals(b.getToolTipText()));
            assertTrue(await(() -> !configuration.isDecryptSSL()), "SSL button turns SSL proxying off");

            toolbarClick(b -> "Start Throttling".equals(b.getToolTipText()));
            assertTrue(await(proxyManager::isThrottlingEnabled), "throttle button turns throttling on");
            assertTrue(await(() -> item("Proxy", "Stop Throttling") != null), "the menu item follows");
            toolbarClick(b -> "Stop Throttling".equals(b.getToolTipText()));
            assertTrue(await(() -> !proxyManager.isThrottlingEnabled()), "throttle button turns throttling off");

            GuiProgram.record(server, "/menus/toolbar");
            assertTrue(await(() -> holds(recording, "/menus/toolbar")), "recorded");
            // Windows open before the click, so waitForDialog can pick out the confirmation it
            // opens.
            List<Window> before = GuiProgram.onEdt(() -> Arrays.asList(Window.getWindows()));
            // The clear button is matched by its action, compared by identity with the
            // switchboard's clearAction.
            toolbarClick(b -> b.getAction() == frame.getActionSwitchboard().clearAction);
            close(waitForDialog(before, "Clear button"), "Clear Session", "Clear");
            assertTrue(await(() -> HeadlessProgram.transactions(recording).isEmpty()), "clear button clears the session");
        } finally {
            server.stop(0);
            GuiProgram.onEdt(() -> {
                configuration.setDecryptSSL(false);
                proxyManager.applyProxyConfiguration();
                proxyManager.setThrottlingEnabled(false);
                return null;
            });
            restoreRecording(recording);
        }
    }

    // helpers

    private interface ButtonTest {
        /**
         * Accepts or rejects one toolbar button; toolbarClick uses the first button accepted.
         */
        boolean test(AbstractButton button);
    }

    /**
     * Clicks the first toolbar button the test accepts, later on the event thread.
     */
    private static void toolbarClick(ButtonTest test) throws Exception {
        // Searches every toolbar in the content pane in order, returning the first match or null
        // when none matches.
        AbstractButton button = GuiProgram.onEdt(() -> {
            for (JToolBar bar : GuiProgram.find(frame.getContentPane(), JToolBar.class)) {
                for (AbstractButton b : GuiProgram.find(bar, AbstractButton.class)) {
                    if (test.test(b)) {
                        return b;
                    }
                }
            }
            return null;
        });
        assertNotNull(button, "toolbar button");
        assertTrue(GuiProgram.onEdt(button::isEnabled), button.getToolTipText() + " enabled");
        // A disabled button has already failed the check above, so the test never clicks one that
        // would do nothing.
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * The first item of the menu whose text starts with the prefix, or null; on the event thread.
     */
    private static JMenuItem item(String menu, String prefix) {
        try {
            // Turns the AssertionError that menuItem throws when no item matches into null, so
            // callers can poll for an item to appear or disappear.
            return GuiProgram.menuItem(menu, text -> text != null && text.startsWith(prefix), prefix);
        } catch (AssertionError none) {
            return null;
        }
    }

    /**
     * Clicks the menu item whose text starts with the prefix, later on the event thread.
     */
    private static void click(String menu, String prefix) throws Exception {
        // Looked up on the event thread; a null result fails with the menu path in the message.
        JMenuItem item = GuiProgram.onEdt(() -> item(menu, prefix));
        assertNotNull(item, "menu item " + menu + " > " + prefix);
        assertTrue(GuiProgram.onEdt(item::isEnabled), item.getText() + " enabled");
        SwingUtilities.invokeLater(item::doClick);
    }

    /**
     * Scans the session's transactions in order and returns true at the first one whose path
     * equals the given path; an empty session gives false.
     */
    static boolean holds(Session session, String path) {
        for (Transaction transaction : HeadlessProgram.transactions(session)) {
            if (path.equals(transaction.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records into the session again and brings its window to the front.
     */
    private static void restoreRecording(Session recording) throws Exception {
        GuiProgram.onEdt(() -> {
            // Sets the session only when recording is elsewhere or stopped, leaving a recording
            // that is already right untouched.
            if (proxyManager.getSession() != recording) {
                proxyManager.setSession(recording);
            }
            return null;
        });
        GuiProgram.showRecordingSession();
    }
}
