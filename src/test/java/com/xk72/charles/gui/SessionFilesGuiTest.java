/*
 * Drives the main window's File and Window menus and their Swing file choosers to check that a
 * recorded session survives being saved, opened, exported and imported. Each file test records a
 * request through the proxy to a short-lived local HTTP server and brings the recording session to
 * the front. It then clicks a menu item later on the event thread, waits for the chooser and
 * approves a file on the event thread. Windows opened from a file are found as the selected frame
 * that is not the recording session, and are closed again so the recording session ends up in
 * front. Polling loops with short sleeps wait for files and windows to appear.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.frames.ErrorLogFrame;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.session.SessionFrame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.await;
import static com.xk72.charles.gui.GuiProgram.awaitChooser;
import static com.xk72.charles.gui.MenusGuiTest.holds;
import static org.junit.jupiter.api.Assertions.*;

/**
 * File > Save As, Open, Export and Import through their file choosers; Window > Error Log (ActiveConnectionsGuiTest
 * opens Window > Active Connections, first).
 */
class SessionFilesGuiTest {

    /**
     * The main window, started once for the class; the tests read its selected frame to tell which
     * session window is in front.
     */
    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void saveAndOpenRoundTrip() throws Exception {
        Path dir = Files.createTempDirectory("r2save");
        recordPath("/files/saved");
        showRecordingSession();
        // The item is matched by this prefix, so the trailing ellipsis character must be part of
        // it.
        click(item("File", "Save Session As\u2026"));
        // The name is given without an extension, and the test expects saved.chls, so saving adds
        // the session extension.
        chooseFile(dir.resolve("saved").toFile());
        File saved = dir.resolve("saved.chls").toFile();
        // The file is written after the click returns, so its length is polled rather than read
        // once.
        assertTrue(await(() -> saved.length() > 0), "session saved as saved.chls");
        assertTrue(await(() -> saved.equals(GuiProgram.session().getFile())), "the window now belongs to the new file");
        assertEquals("saved", GuiProgram.onEdt(() -> GuiProgram.session().getName()));

        click(item("File", "Open Session\u2026"));
        chooseFile(saved);
        // Opening the saved file shows it in a second session window, leaving the recording
        // session as it was.
        SessionFrame opened = awaitOtherSession();
        try {
            assertTrue(holds(opened.getSession(), "/files/saved"), "opened session holds the saved request");
        } finally {
            // Closing in finally puts the recording session back in front even when the assertion
            // fails.
            close(opened);
        }
    }

    @Test
    void exportInEachFormatThenImport() throws Exception {
        Path dir = Files.createTempDirectory("r2export");
        recordPath("/files/exported");
        showRecordingSession();
        // It starts at -1 so the loop runs at least once. The first chooser's filter count then
        // becomes the bound: with 8 filters, pass 0 sets it to 8 and passes 1 to 7 follow.
        int formats = -1;
        for (int i = 0; formats < 0 || i < formats; i++) {
            click(item("File", "Export Session\u2026"));
            JFileChooser chooser = awaitChooser();
            // A copy of i, because the lambda can only capture an effectively final value.
            int index = i;
            formats = GuiProgram.onEdt(() -> {
                FileFilter[] filters = chooser.getChoosableFileFilters();
                chooser.setFileFilter(filters[index]);
                chooser.setSelectedFile(dir.resolve("export" + index).toFile());
                chooser.approveSelection();
                return filters.length;
            });
            // The file is matched by the prefix "export0." and so on, because the chosen filter
            // decides the extension added to the name.
            String[] written = awaitFiles(dir, "export" + index + ".");
            File file = dir.resolve(written[0]).toFile();
            assertTrue(file.length() > 0, file + " written");
            // Only the non-session formats are searched as text for the request path; the .chls
            // file is checked for size alone.
            if (!file.getName().endsWith(".chls")) {
                // ISO-8859-1 maps every byte to one character, so the read succeeds on any
                // content.
                assertTrue(Files.readString(file.toPath(), StandardCharsets.ISO_8859_1).contains("/files/exported"), file + " holds the request");
            }
        }
        assertEquals(8, formats, "export formats");

        // The HAR export from the loop is fed back through Import; indexing [0] fails if no export
        // ended in .har.
        File har = dir.toFile().listFiles((d, name) -> name.endsWith(".har"))[0];
        click(item("File", "Import\u2026"));
        chooseFile(har);
        SessionFrame imported = awaitOtherSession();
        try {
            assertTrue(holds(imported.getSession(), "/files/exported"), "imported session holds the exported request");
        } finally {
            close(imported);
        }
    }

    /**
     * Save Session on a window opened from a trace file asks for a new session file: the chooser offers no file
     * and shows the session files, and the trace stays as it was.
     */
    @Test
    void saveSessionOfAnOpenedTraceKeepsTheTrace() throws Exception {
        Path dir = Files.createTempDirectory("r2trace");
        recordPath("/files/traced");
        File trace = dir.resolve("recorded.trace").toFile();
        // The trace is written straight through the file manager, not the GUI, so the window below
        // is opened from a file that is not a .chls session.
        assertTrue(CharlesContext.getInstance().getFileManager().saveSession(GuiProgram.session().getSession(), trace));
        // Snapshot of the trace, compared after saving to prove the trace is untouched.
        String traced = Files.readString(trace.toPath(), StandardCharsets.ISO_8859_1);
        click(item("File", "Open Session\u2026"));
        chooseFile(trace);
        SessionFrame opened = awaitOtherSession();
        try {
            // Matched by exact text, unlike item(), so that "Save Session As…" is not picked
            // instead.
            click(GuiProgram.onEdt(() -> GuiProgram.menuItem("File", "Save Session"::equals, "Save Session")));
            JFileChooser chooser = awaitChooser();
            // The chooser's first text field is taken as its file-name field, which must be empty.
            assertEquals("", GuiProgram.onEdt(() -> GuiProgram.find(chooser, JTextField.class).get(0).getText()), "no file name offered");
            assertEquals("Charles Session File", GuiProgram.onEdt(() -> chooser.getFileFilter().getDescription()));
            // As with Save As, the bare name "traced" is expected to become traced.chls.
            chooseFile(dir.resolve("traced").toFile());
            File saved = dir.resolve("traced.chls").toFile();
            assertTrue(await(() -> saved.length() > 0), "session saved as traced.chls");
            assertEquals(traced, Files.readString(trace.toPath(), StandardCharsets.ISO_8859_1), "trace file unchanged");
        } finally {
            close(opened);
        }
    }

    @Test
    void windowMenuOpensTheErrorLog() throws Exception {
        try {
            click(item("Window", "Error Log"));
            assertTrue(await(() -> frame.getSelectedFrame() instanceof ErrorLogFrame), "Error Log shown");
        } finally {
            // Restored in finally so later tests find the recording session in front.
            showRecordingSession();
        }
    }

    private static void recordPath(String path) throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "file body"));
        try {
            GuiProgram.record(server, path);
            // Waits until the proxy has recorded a transaction with exactly this path.
            assertNotNull(HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath())), "recorded " + path);
        } finally {
            // Stops at once, with no delay, since the exchange has already been recorded.
            server.stop(0);
        }
    }

    /**
     * Brings the recording session window to the front through the Window menu, as other tests expect it there.
     */
    private static void showRecordingSession() throws Exception {
        // No click is needed when the recording session is already in front.
        if (GuiProgram.onEdt(() -> frame.getSelectedFrame() == GuiProgram.session())) {
            return;
        }
        // The session window's title is the text of its entry in the Window menu.
        String title = GuiProgram.onEdt(() -> GuiProgram.session().getTitle());
        click(item("Window", title));
        assertTrue(await(() -> frame.getSelectedFrame() == GuiProgram.session()), "recording session in front");
    }

    private static SessionFrame awaitOtherSession() throws Exception {
        // Up to 100 tries 100 ms apart, about ten seconds, before failing.
        for (int i = 0; i < 100; i++) {
            SessionFrame other = GuiProgram.onEdt(() -> {
                ContentFrame selected = frame.getSelectedFrame();
                // Yields null while the front frame is the recording session or not a session
                // window, so the loop keeps waiting.
                return selected instanceof SessionFrame && selected != GuiProgram.session() ? (SessionFrame) selected : null;
            });
            if (other != null) {
                return other;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no new session window");
    }

    /**
     * Closes the session window through File > Close Session; a prompt to save is answered with its last button
     * (don't save).
     */
    private static void close(SessionFrame session) throws Exception {
        GuiProgram.onEdt(() -> {
            // Brought to the front first so that Close Session acts on this window and not on
            // another.
            frame.bringToFront(session);
            return null;
        });
        click(item("File", "Close Session"));
        // The window counts as closed once it is no longer among the session frames in the content
        // pane.
        assertTrue(await(() -> !GuiProgram.find(frame.getContentPane(), SessionFrame.class).contains(session)), "session window closed");
        showRecordingSession();
    }

    private static JMenuItem item(String menuText, String itemPrefix) throws Exception {
        // Prefix matching lets callers omit or include suffixes such as the ellipsis.
        return GuiProgram.onEdt(() -> GuiProgram.menuItem(menuText, text -> text.startsWith(itemPrefix), itemPrefix));
    }

    /**
     * Clicks later on the event thread, since the item may open a modal dialog.
     */
    private static void click(JMenuItem item) {
        // Fails with the item's name up front, since doClick on a disabled item does nothing and
        // the test would only time out later.
        assertTrue(item.isEnabled(), item.getText() + " enabled");
        SwingUtilities.invokeLater(item::doClick);
    }

    private static void chooseFile(File file) throws Exception {
        JFileChooser chooser = awaitChooser();
        GuiProgram.onEdt(() -> {
            // A multi-selection chooser reports its selected files, so both the list and the
            // single file are set.
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(new File[]{file});
            }
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    private static String[] awaitFiles(Path dir, String prefix) throws Exception {
        for (int i = 0; i < 100; i++) {
            String[] names = dir.toFile().list((d, name) -> name.startsWith(prefix));
            // A non-empty file is required so one still being created empty is not taken; list()
            // gives null if the directory can't be read.
            if (names != null && names.length > 0 && new File(dir.toFile(), names[0]).length() > 0) {
                return names;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no file " + prefix + "* written");
    }
}
