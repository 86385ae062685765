/*
 * Records a real request through the proxy, saves the running session to a file, then passes a
 * missing file and the saved file, in that order, to Main.openFiles with an observer listening on
 * the file manager. The observer collects every session it is told of, and the test checks that
 * only the saved file was reported and that its session holds the recorded request and response.
 */
package com.proxy.charles;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Files named on the command line are opened: Main.openFiles hands each to the session store, which tells its
 * observers (the session windows) of the session it read. A file that fails is reported and the rest still open.
 */
class OpenFilesTest {

    @Test
    void savedSessionNamedOnTheCommandLineIsOpened() throws Exception {
        CharlesContext context = HeadlessProgram.start();
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "opened again"));
        List<Session> opened = new ArrayList<>();
        List<File> files = new ArrayList<>();
        SessionObserver observer = new SessionObserver() {
            public void sessionStarted(Session session) {
                opened.add(session);
            }

            // An opened file is reported through sessionSaved with the file it came from, which is
            // what the files list checks.
            public void sessionSaved(Session session, File sessionFile) {
                opened.add(session);
                files.add(sessionFile);
            }

            public void sessionStopped(Session session) {
            }
        };
        try {
            HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + "/opened/page", HeadlessProgram.httpProxy());
            // Waiting for a complete transaction makes sure the saved session includes the full
            // response.
            assertNotNull(HeadlessProgram.awaitTransaction(t -> "/opened/page".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE));
            File saved = Files.createTempDirectory("open").resolve("saved.chls").toFile();
            assertTrue(context.getFileManager().saveSession(context.getProxyManager().getSession(), saved));

            context.getFileManager().addObserver(observer);
            // The missing file comes first to show that its failure does not stop the saved file
            // from opening.
            new Main().openFiles(context, List.of(new File(saved.getParentFile(), "missing.chls").getPath(), saved.getPath()));

            assertEquals(List.of(saved), files);
            // Exactly one callback is expected: the missing file adds nothing to either list.
            assertEquals(1, opened.size());
            Transaction tx = HeadlessProgram.transactions(opened.get(0)).stream().filter(t -> "/opened/page".equals(t.getPath())).findFirst().orElse(null);
            assertNotNull(tx, "the opened session holds the recorded transaction");
            assertEquals(200, tx.getResponseStatus());
            assertEquals("opened again", tx.getDecodedResponseBodyAsString());
        } finally {
            context.getFileManager().removeObserver(observer);
            server.stop(0);
        }
    }
}
