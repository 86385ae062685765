/*
 * Checks the session model in two ways. First, requests are sent through the headless proxy to a
 * local server that answers with HTML for paths ending in .html and with an image for any other
 * path; the test then checks the unsaved flag and that referer links form only from HTML pages.
 * Second, an offline Session is built from hand-made transactions to check that hosts are sorted
 * by earliest start and that clear forgets hosts and referers. A separate test checks that
 * TransactionSummary still counts a transaction whose start time is null.
 */
package com.xk72.charles.model;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.transaction.lib.TransactionSummary;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;

import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The recorded session's model: referer links between recorded pages and the requests they lead to,
 * the unsaved flag, sorting and clearing.
 */
class SessionModelTest {

    @Test
    void refererLinksDirtyFlagSortingAndClear() throws Exception {
        // The later call to start in this test is used only to reach the proxy manager.
        HeadlessProgram.start();
        // answers HTML for .html paths and an image for anything else
        HttpServer server = HeadlessProgram.server(exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            HeadlessProgram.respond(200, html ? "text/html" : "image/png", "x").handle(exchange);
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Transaction page = record(base + "/model/page.html", null);
            // recording starts with the first request
            Session session = HeadlessProgram.start().getProxyManager().getSession();
            // the flag a save clears is set again by the next recorded request
            session.setDirty(false);
            // The Referer carries a #top fragment, and the page is still found as the referer, so
            // the fragment does not affect the match.
            Transaction child = record(base + "/model/child", base + "/model/page.html#top");
            assertTrue(session.isDirty(), "recording marks the session unsaved");
            assertSame(page, session.findReferer(child));
            assertTrue(page.getReferees().contains(child), "a request naming a recorded page as referer is linked to it");

            // an image loads nothing, so it is no referer
            Transaction image = record(base + "/model/image.png", null);
            // The image is answered with image/png. Naming it as the referer must link nothing, in
            // either direction.
            Transaction fromImage = record(base + "/model/other", base + "/model/image.png");
            assertNull(session.findReferer(fromImage));
            assertTrue(image.getReferees().isEmpty(), image.getReferees().toString());
        } finally {
            server.stop(0);
        }

        Session offline = new Session();
        Transaction late = transaction("late.test", 2000);
        Transaction early = transaction("early.test", 1000);
        offline.addTransaction(late);
        offline.addTransaction(early);
        // The early transaction is registered as a referer here so that the check after clear
        // shows the registration is gone.
        offline.addAsReferer(early);
        // The late transaction was added first, so sorting must reverse the order: early.test
        // (start 1000) comes before late.test (start 2000).
        offline.sortChildren(true);
        assertEquals(List.of(early.getParent(), late.getParent()), offline.getChildren(), "hosts sorted by earliest start");

        offline.clear();
        assertTrue(offline.isEmpty());
        // Clear detaches each transaction from its host node, as well as emptying the session.
        assertNull(early.getParent());
        Transaction referring = transaction("early.test", 3000);
        referring.setRequestHeader(new Fields());
        // The Referer is built from early's own text, so before clear it would have found early.
        referring.getRequestHeader().addField("Referer", early.toString());
        assertNull(offline.findReferer(referring), "a cleared session forgets its referers");
    }

    private static Transaction record(String url, String referer) throws Exception {
        // Sending through the proxy makes the session record the request. Turning off caches makes
        // each call reach the proxy.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(HeadlessProgram.httpProxy());
        connection.setUseCaches(false);
        if (referer != null) {
            connection.setRequestProperty("Referer", referer);
        }
        // Reading the whole body finishes the exchange before the test waits for the recorded
        // transaction.
        connection.getInputStream().readAllBytes();
        connection.disconnect();
        String path = new URL(url).getPath();
        // Matches on path and on COMPLETE status, so a transaction that is still in progress is
        // not returned.
        Transaction tx = HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE);
        assertNotNull(tx, url + " recorded");
        return tx;
    }

    @Test
    void summaryPassesOverATransactionNotYetStarted() {
        Transaction started = transaction("a.example", 1000);
        Transaction waiting = transaction("b.example", 0);
        waiting.setStartTime(null);
        TransactionSummary summary = new TransactionSummary(new ModelNode[] {started, waiting});
        assertEquals(2, summary.getTransactionCount());
        // Both transactions are counted, but the earliest start comes from the started one alone;
        // the null start time is skipped.
        assertEquals(new Date(1000), summary.getEarliestStartTime());
    }

    private static Transaction transaction(String host, long start) {
        Transaction transaction = new Transaction();
        transaction.setProtocol("http");
        transaction.setHost(host);
        transaction.setPort(-1);
        transaction.setFile("/index.html");
        transaction.setStartTime(new Date(start));
        return transaction;
    }
}
