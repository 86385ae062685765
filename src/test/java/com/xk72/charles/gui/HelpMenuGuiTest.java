/*
 * Drives the running GUI through its Help menu and checks each job's effect outside the dialogs:
 * the Local IP Address table against what TableUtils.listAddresses returns, a saved or reset root
 * certificate against the SSL manager's CA file, an update notice served by a local UpdateServer,
 * and a refused registration key. All tests share one program started once in start(). Each test
 * opens its dialog with open, reads or changes Swing components inside GuiProgram.onEdt, then
 * closes or disposes the dialog. Effects that land after the event thread has moved on, such as
 * files written, are polled with GuiProgram.await rather than checked once.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.Registration;
import com.xk72.charles.gui.lib.TableUtils;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.updates.UpdateServer;

import static com.xk72.charles.gui.GuiProgram.texts;
import static com.xk72.charles.gui.GuiProgram.waitForDialog;
import static com.xk72.charles.gui.SettingsDialogsGuiTest.close;
import static com.xk72.charles.gui.SettingsDialogsGuiTest.open;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Help menu's jobs: Local IP Address, Save Root Certificate, Check for Updates and Register.
 */
class HelpMenuGuiTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the shared program once for the whole class; every test below relies on it.
        GuiProgram.start();
    }

    @Test
    void localIpAddressListsTheAddresses() throws Exception {
        // The expected list is built outside the dialog from the same address source, and only
        // count and membership are compared later, so row order does not matter.
        List<String> expected = new ArrayList<>();
        for (TableUtils address : TableUtils.listAddresses()) {
            expected.add(address.getAddress().getHostAddress());
        }
        JDialog dialog = open("Help", "Local IP Address");
        List<String> shown = GuiProgram.onEdt(() -> {
            JTable table = GuiProgram.find(dialog.getContentPane(), JTable.class).get(0);
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < table.getRowCount(); r++) {
                // Column 1 holds the address text; an extra or duplicate row makes the size check
                // below fail even when containsAll passes.
                rows.add(String.valueOf(table.getValueAt(r, 1)));
            }
            return rows;
        });
        GuiProgram.onEdt(() -> {
            // The dialog is disposed before the assertions, so a failing check does not leave it
            // open.
            dialog.dispose();
            return null;
        });
        assertEquals(expected.size(), shown.size());
        assertTrue(shown.containsAll(expected), shown + " lists " + expected);
    }

    @Test
    void saveRootCertificateWritesIt() throws Exception {
        Path dir = Files.createTempDirectory("cert");
        JDialog dialog = open("Help", "SSL Proxying", "Save Charles Root Certificate\u2026");
        GuiProgram.onEdt(() -> {
            JFileChooser chooser = GuiProgram.find(dialog.getContentPane(), JFileChooser.class).get(0);
            // The name is given without an extension; the test expects the save job to write
            // root.pem.
            chooser.setSelectedFile(new File(dir.toFile(), "root"));
            chooser.approveSelection();
            return null;
        });
        File saved = dir.resolve("root.pem").toFile();
        // The file is written after the chooser approves, so its existence is polled.
        assertTrue(GuiProgram.await(saved::exists), "root.pem written");
        // The saved file must equal the SSL manager's CA certificate file byte for byte, and must
        // be PEM text.
        assertArrayEquals(Files.readAllBytes(CharlesContext.getInstance().getSSLManager().getCACertificateFile().toPath()),
            Files.readAllBytes(saved.toPath()));
        assertTrue(Files.readString(saved.toPath()).startsWith("-----BEGIN CERTIFICATE-----"));
    }

    /** Closing the reset question with the window's close box, not its Reset button, keeps the root certificate. */
    @Test
    void resetRootCertificateClosedUnansweredKeepsIt() throws Exception {
        Path certificate = CharlesContext.getInstance().getSSLManager().getCACertificateFile().toPath();
        byte[] before = Files.readAllBytes(certificate);
        JDialog dialog = open("Help", "SSL Proxying", "Reset Charles Root Certificate\u2026");
        GuiProgram.onEdt(() -> {
            // Sends the close request a window manager would send, instead of pressing any button.
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertTrue(GuiProgram.await(() -> !dialog.isShowing()), "question closed");
        // An empty round trip on the event thread lets work queued by the close finish before the
        // file is compared.
        GuiProgram.onEdt(() -> null);
        assertArrayEquals(before, Files.readAllBytes(certificate));
    }

    @Test
    void checkForUpdatesAsksTheUpdateServer() throws Exception {
        // Port 0 lets the server pick a free port, which is read back with getPort(); 99.0 is the
        // version it announces.
        UpdateServer server = new UpdateServer(0, "99.0");
        server.start();
        // The old value is kept so the finally block can restore it, or clear it if it was unset;
        // a leftover URL would point later checks at the stopped server.
        String old = System.getProperty("charles.update.url");
        System.setProperty("charles.update.url", "http://127.0.0.1:" + server.getPort() + "/latest");
        try {
            JDialog dialog = open("Help", "Check for Updates");
            String text = GuiProgram.onEdt(() -> texts(dialog));
            assertTrue(text.contains("v99.0 has been released"), text);
            // Answers Not Yet; the finally block still restores the property and stops the server
            // if the text check fails.
            close(dialog, "update dialog", "Not Yet");
        } finally {
            if (old == null) {
                System.clearProperty("charles.update.url");
            } else {
                System.setProperty("charles.update.url", old);
            }
            server.stop();
        }
    }

    @Test
    void registerRefusesAKey() throws Exception {
        JDialog register = open("Help", "Register Charles\u2026");
        // Windows open before the click, so waitForDialog can tell the refusal dialog apart from
        // them.
        List<Window> before = GuiProgram.onEdt(() -> Arrays.asList(Window.getWindows()));
        GuiProgram.onEdt(() -> {
            List<JTextField> fields = GuiProgram.find(register.getContentPane(), JTextField.class);
            fields.get(0).setText("Test User");
            // A key the test expects the program to reject as not valid.
            fields.get(1).setText("0123-4567-89AB-CDEF");
            // The click is posted for later rather than run here, because a modal dialog opened
            // inside this event-thread call would keep the call from returning.
            SwingUtilities.invokeLater(GuiProgram.button(register, "Register")::doClick);
            return null;
        });
        JDialog refusal = waitForDialog(before, "Register");
        assertEquals("Charles Registration", refusal.getTitle());
        String text = GuiProgram.onEdt(() -> texts(refusal));
        assertTrue(text.contains("not valid"), text);
        close(refusal, "refusal", "OK");
        close(register, "Register Charles", "Cancel");
        // After the refusal, both the registration flag and the stored registration name must stay
        // unset.
        assertFalse(Registration.isRegistered());
        assertNull(CharlesContext.getInstance().getConfiguration().getRegistrationConfiguration().getName());
    }
}
