/*
 * GUI tests that drive the copy and save items of a transaction's context menu in the running
 * program's session window. record sends a GET through the program's proxy to a short-lived local
 * server and waits until the program has recorded the transaction with its response. contextItem
 * finds the item by its text. clickContextItem clicks it and waits on the event thread.
 * clickContextItemLater only queues the click, so the test thread stays free for choose to answer
 * the file chooser the click opens. Copy results are read back from the system clipboard, and
 * saved bodies from the temporary directory.
 */
package com.xk72.charles.gui.transaction.actions;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The copy and save items of a recorded transaction's context menu in the session window.
 */
class TransactionActionsGuiTest {

    @BeforeAll
    static void start() throws Exception {
        // Every test needs the program and its proxy running, so they start once, before any test.
        GuiProgram.start();
    }

    @Test
    void copyItemsPutTheUrlCurlAndResponseOnTheClipboard() throws Exception {
        // The recorded transaction's path is "/actions/copy"; the query survives only in its URL.
        Transaction recorded = record("/actions/copy?x=1");
        String url = recorded.toURL().toString();
        assertTrue(url.endsWith("/actions/copy?x=1"), url);

        clickContextItem(recorded, "Copy URL");
        // Each copy item replaces the clipboard, so the clipboard is read right after each click.
        assertEquals(url, clipboard());
        clickContextItem(recorded, "Copy cURL Request");
        String curl = clipboard();
        assertTrue(curl.startsWith("curl ") && curl.endsWith("'" + url + "'"), curl);
        clickContextItem(recorded, "Copy Response");
        assertTrue(clipboard().contains("action body"), clipboard());
    }

    @Test
    void saveAllAndSaveResponseWriteTheBodiesToTheChosenPlaces() throws Exception {
        Transaction recorded = record("/actions/save/body.txt");
        // A fresh directory means findFile can only find what this test saved.
        Path dir = Files.createTempDirectory("saved");

        // Save All… asks for a directory and writes the response bodies below it
        clickContextItemLater(recorded, "Save All…");
        // choose waits for the chooser to appear, which happens only after the queued click has
        // run.
        choose(dir.toFile());
        Path saved = null;
        // The body is written some time after the chooser is approved, so this polls up to 50
        // times at 100 ms (about 5 s). The whole tree is searched because the depth of the file
        // below the directory is not fixed here.
        for (int i = 0; i < 50 && saved == null; i++) {
            Thread.sleep(100);
            saved = findFile(dir, "body.txt");
        }
        assertNotNull(saved, "a saved body below " + dir);
        assertEquals("action body", Files.readString(saved));

        // Save Response… asks for the file and writes the body to it
        File file = dir.resolve("chosen.txt").toFile();
        // The escape is the same ellipsis character as in "Save All…"; the item is matched on its
        // exact text.
        clickContextItemLater(recorded, "Save Response\u2026");
        choose(file);
        // Waits, again up to about 5 s, until the file exists and is not empty, so an empty file
        // still being written is not read.
        for (int i = 0; i < 50 && !(file.exists() && file.length() > 0); i++) {
            Thread.sleep(100);
        }
        assertEquals("action body", Files.readString(file.toPath()));
    }

    // helpers

    private static Transaction record(String pathAndQuery) throws Exception {
        // Every request to this server gets 200, text/plain, "action body".
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "action body"));
        try {
            HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery, GuiProgram.proxy());
        } finally {
            // In finally, so a failing request does not leave the server listening.
            server.stop(0);
        }
        // Drops the query, e.g. "/actions/copy?x=1" becomes "/actions/copy", to match
        // Transaction.getPath.
        String path = pathAndQuery.replaceFirst("\\?.*", "");
        // A transaction counts only once its response header is present, so the copy and save
        // items have a response to work on.
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath()) && t.getResponseHeader() != null);
        assertNotNull(recorded, "recorded " + path);
        return recorded;
    }

    private static void clickContextItem(Transaction transaction, String text) throws Exception {
        JMenuItem item = contextItem(transaction, text);
        onEdt(() -> {
            item.doClick();
            // Closes the context menu that contextItem left open, so the next right-click starts
            // with no menu showing.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
    }

    private static void clickContextItemLater(Transaction transaction, String text) throws Exception {
        JMenuItem item = contextItem(transaction, text);
        // Runs after the caller returns. It clears the menu first, because the click may not
        // return until the chooser is dismissed.
        SwingUtilities.invokeLater(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            item.doClick();
        });
    }

    /**
     * Selects the transaction in the session window and right-clicks it, as the user does; gives the menu's item.
     */
    private static JMenuItem contextItem(Transaction transaction, String text) throws Exception {
        JMenuItem found = GuiProgram.contextItem(text, transaction);
        assertNotNull(found, "a " + text + " item in the context menu");
        return found;
    }

    private static String clipboard() throws Exception {
        // Read on the event thread; stringFlavor gives the clipboard text as a String.
        return onEdt(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    /**
     * Waits for the file chooser dialog, sets the file and approves it.
     */
    private static void choose(File file) throws Exception {
        JFileChooser shown = GuiProgram.awaitChooser();
        onEdt(() -> {
            shown.setSelectedFile(file);
            // Approving closes the chooser as if the user had pressed its approve button.
            shown.approveSelection();
            return null;
        });
    }

    private static Path findFile(Path dir, String name) throws IOException {
        // Files.walk includes the directory itself and everything below it. Try-with-resources
        // closes the walk. The regular-file check skips a directory with the same name, and null
        // means no match yet.
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(p -> p.getFileName().toString().equals(name) && Files.isRegularFile(p)).findFirst().orElse(null);
        }
    }
}
