/*
 * Tests the Validate and Repeat & Validate actions end to end. Each test serves a response from a
 * local HttpServer, records it by fetching through the proxy, and points a validator URL system
 * property at a local stub ValidatorServer. It then fires the action on the event thread and polls
 * the results windows for completed ValidatorTransaction nodes. The helpers walk every
 * ValidatorSessionFrame's session tree to find results and read the cells of their tree tables.
 * Each finally block restores the properties, stops the servers and shows the recording session
 * again, because the next test acts on that window.
 */
package com.xk72.charles.validator;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.actions.RepeatAndValidateAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.validator.gui.ValidatorSessionFrame;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.validator.ValidatorServer;

import static com.xk72.charles.gui.GuiProgram.find;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.GuiProgram.proxy;
import static com.xk72.charles.gui.GuiProgram.showInSession;
import static org.junit.jupiter.api.Assertions.*;

class ValidateGuiTest {

    /**
     * Set once in start and shared by every test and helper: results windows are searched for in
     * its content pane, and actions are fired with it as the event source.
     */
    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void validateSendsTheResponseToTheValidatorAndShowsItsResults() throws Exception {
        // The paragraph is never closed, so the markup validator is expected to report at least
        // one error.
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/html", "<html><body><p>unclosed</body></html>"));
        ValidatorServer validator = new ValidatorServer(0);
        validator.start();
        String previous = System.getProperty("charles.validator.markup.url");
        // The validator address is read from this system property; the previous value is kept so
        // putBack can restore it, or clear it if there was none.
        System.setProperty("charles.validator.markup.url", "http://127.0.0.1:" + validator.getPort() + "/nu/");
        try {
            HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + "/validate/page.html", proxy());
            // Waits for the proxied exchange by its path and a 200 status, so that only the
            // completed response is picked.
            Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/validate/page.html".equals(t.getPath()) && t.getResponseStatus() == 200);
            assertNotNull(recorded, "recorded response");
            onEdt(() -> {
                assertTrue(showInSession(recorded));
                // Validate works on what showInSession just selected in the session window.
                frame.getActionSwitchboard().validateAction.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "Validate"));
                return null;
            });

            // Matched by identity with the recorded transaction, so a result from any other source
            // does not count.
            ValidatorTransaction result = awaitValidated(1, t -> t.getSource() == recorded).get(0);
            // isFailed true would mean the stub was never reached; the errors checked next come
            // from the stub's answer.
            assertFalse(result.isFailed(), "validator reached");
            assertFalse(result.isValid());
            assertTrue(result.getErrorCount() > 0, "errors");
            // The first error's text is what must later appear in one of the results table's
            // cells.
            String message = result.getErrors().get(0).getMessage();

            List<String> cells = showResult(result, shown -> shown.stream().anyMatch(text -> text.contains(message)));
            assertTrue(cells.stream().anyMatch(text -> text.contains(message)), "the error shown: " + message + " in " + cells);
        } finally {
            putBack("charles.validator.markup.url", previous);
            validator.stop();
            server.stop(0);
            // the next tests act on the recording session's window
            GuiProgram.showRecordingSession();
        }
    }

    @Test
    void repeatAndValidateSendsAFreshResponseToTheValidator() throws Exception {
        // Counts the requests the server receives: the first, recorded one gets valid HTML and
        // every later one gets the unclosed paragraph. An invalid result therefore proves that the
        // re-fetched response was validated.
        AtomicInteger hits = new AtomicInteger();
        // the recorded page is valid; the page fetched again is not
        HttpServer server = HeadlessProgram.server(exchange -> HeadlessProgram.respond(200, "text/html",
                hits.incrementAndGet() == 1 ? "<html><body><p>fine</p></body></html>" : "<html><body><p>unclosed</body></html>").handle(exchange));
        ValidatorServer validator = new ValidatorServer(0);
        validator.start();
        String previous = System.getProperty("charles.validator.markup.url");
        System.setProperty("charles.validator.markup.url", "http://127.0.0.1:" + validator.getPort() + "/nu/");
        try {
            HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + "/validate/again.html", proxy());
            Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/validate/again.html".equals(t.getPath()) && t.getResponseStatus() == 200);
            assertNotNull(recorded, "recorded response");
            onEdt(() -> {
                assertTrue(showInSession(recorded));
                new RepeatAndValidateAction(recorded).actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "Repeat & Validate"));
                return null;
            });
            // The repeat makes a new transaction on the same path, so the source must be that path
            // but not the recorded node.
            List<ValidatorTransaction> results = awaitValidated(1, t -> t.getSource() != recorded && "/validate/again.html".equals(t.getSource().getPath()));
            ValidatorTransaction result = results.get(0);
            // Two requests: the one recorded through the proxy and the one the action sent again.
            assertEquals(2, hits.get(), "the request sent again");
            assertFalse(result.isFailed(), "validator reached");
            assertFalse(result.isValid(), "the fresh response validated, not the recorded one");
            assertTrue(result.getErrorCount() > 0, "errors");
        } finally {
            putBack("charles.validator.markup.url", previous);
            validator.stop();
            server.stop(0);
            GuiProgram.showRecordingSession();
        }
    }

    @Test
    void validateJudgesFeedAndCssResponses() throws Exception {
        HttpServer feed = HeadlessProgram.server(HeadlessProgram.respond(200, "application/rss+xml",
                "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>news</title></channel></rss>"));
        HttpServer css = HeadlessProgram.server(HeadlessProgram.respond(200, "text/css", "body { color red; }"));
        ValidatorServer validator = new ValidatorServer(0);
        validator.start();
        String previousFeed = System.getProperty("charles.validator.feed.url");
        String previousCss = System.getProperty("charles.validator.css.url");
        // The feed and style sheet validators have their own properties, both pointed at the same
        // stub on different paths.
        System.setProperty("charles.validator.feed.url", "http://127.0.0.1:" + validator.getPort() + "/feed/check.cgi");
        System.setProperty("charles.validator.css.url", "http://127.0.0.1:" + validator.getPort() + "/css-validator/validator");
        try {
            HeadlessProgram.get("http://127.0.0.1:" + feed.getAddress().getPort() + "/validate/news.rss", proxy());
            HeadlessProgram.get("http://127.0.0.1:" + css.getAddress().getPort() + "/validate/style.css", proxy());
            Transaction recordedFeed = HeadlessProgram.awaitTransaction(t -> "/validate/news.rss".equals(t.getPath()) && t.getResponseStatus() == 200);
            Transaction recordedCss = HeadlessProgram.awaitTransaction(t -> "/validate/style.css".equals(t.getPath()) && t.getResponseStatus() == 200);
            assertNotNull(recordedFeed, "recorded feed");
            assertNotNull(recordedCss, "recorded style sheet");
            onEdt(() -> {
                SessionFrame session = frame.findSessionFrame(CharlesContext.getInstance().getProxyManager().getSession());
                frame.bringToFront(session);
                // Both recorded nodes are selected together in the recording session's window, so
                // a single Validate yields two results.
                assertTrue(session.select(new ModelNode[]{recordedFeed, recordedCss}));
                frame.getActionSwitchboard().validateAction.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "Validate"));
                return null;
            });
            List<ValidatorTransaction> results = awaitValidated(2, t -> t.getSource() == recordedFeed || t.getSource() == recordedCss);
            for (ValidatorTransaction result : results) {
                assertFalse(result.isFailed(), "validator reached for " + result.getType());
                if (result.getSource() == recordedFeed) {
                    assertTrue(result.isValid(), "the feed is valid: " + result.getErrors());
                } else {
                    assertFalse(result.isValid(), "the style sheet is not");
                    // The style sheet's first error must quote the faulty declaration, which ties
                    // the message to this response.
                    assertTrue(result.getErrors().get(0).getMessage().contains("color red"), result.getErrors().get(0).getMessage());
                }
            }
            // one result after the other in the same window: each shows its own rows only
            ValidatorTransaction cssResult = results.get(0).getSource() == recordedCss ? results.get(0) : results.get(1);
            ValidatorTransaction feedResult = results.get(0) == cssResult ? results.get(1) : results.get(0);
            Predicate<List<String>> cssError = shown -> shown.stream().anyMatch(text -> text.contains("color red"));
            assertTrue(cssError.test(showResult(cssResult, cssError)), "the style sheet's error shown");
            // Shows the feed's result after the style sheet's in the same window and waits until
            // the color red text is gone. If it is still there after five seconds, the assertion
            // that follows fails.
            List<String> feedCells = showResult(feedResult, cssError.negate());
            assertFalse(cssError.test(feedCells), "the feed's rows only: " + feedCells);
        } finally {
            putBack("charles.validator.feed.url", previousFeed);
            putBack("charles.validator.css.url", previousCss);
            validator.stop();
            feed.stop(0);
            css.stop(0);
            GuiProgram.showRecordingSession();
        }
    }

    /**
     * Waits for the results windows to hold the number of completed validations the test accepts.
     */
    private static List<ValidatorTransaction> awaitValidated(int count, Predicate<ValidatorTransaction> test) throws Exception {
        List<ValidatorTransaction> found = new ArrayList<>();
        // Polls for up to 150 passes of 100 ms each, about fifteen seconds, and stops early once
        // enough results are found. Each pass rebuilds the list from scratch on the event thread,
        // so results that are still running are picked up once they complete.
        for (int i = 0; i < 150 && found.size() < count; i++) {
            Thread.sleep(100);
            found = onEdt(() -> {
                List<ValidatorTransaction> validated = new ArrayList<>();
                for (ValidatorSessionFrame results : find(frame.getContentPane(), ValidatorSessionFrame.class)) {
                    collectValidated(results.getSession(), validated);
                }
                // Drops results that are not yet complete or that the test rejects.
                validated.removeIf(t -> !t.isComplete() || !test.test(t));
                return validated;
            });
        }
        // Requires exactly count results: more matches than expected fail here just as too few do.
        assertEquals(count, found.size(), "validations in the results windows");
        return found;
    }

    /**
     * Selects the result in its results window and returns the texts of its tree tables' cells once they are as the
     * test accepts, or after five seconds.
     */
    private static List<String> showResult(ValidatorTransaction result, Predicate<List<String>> shown) throws Exception {
        // Selecting the result makes its window show that result's rows in the tree tables read
        // below.
        onEdt(() -> resultsWindow(result).select(result));
        List<String> cells = new ArrayList<>();
        // Up to 50 passes of 100 ms, five seconds in all. The cells from the last pass are
        // returned even if the predicate never accepted them, and the caller's assertion decides.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            cells = onEdt(() -> {
                List<String> texts = new ArrayList<>();
                for (JTreeTable table : find(resultsWindow(result), JTreeTable.class)) {
                    for (int r = 0; r < table.getRowCount(); r++) {
                        for (int c = 0; c < table.getColumnCount(); c++) {
                            // String.valueOf turns an empty cell into the text null instead of
                            // throwing.
                            texts.add(String.valueOf(table.getValueAt(r, c)));
                        }
                    }
                }
                return texts;
            });
            if (shown.test(cells)) {
                break;
            }
        }
        return cells;
    }

    /**
     * Returns the first results window whose session tree holds the transaction, comparing with
     * contains, and fails the test if none does.
     */
    private static ValidatorSessionFrame resultsWindow(ValidatorTransaction transaction) {
        for (ValidatorSessionFrame results : find(frame.getContentPane(), ValidatorSessionFrame.class)) {
            List<ValidatorTransaction> found = new ArrayList<>();
            collectValidated(results.getSession(), found);
            if (found.contains(transaction)) {
                return results;
            }
        }
        throw new AssertionError("no results window");
    }

    private static void putBack(String property, String previous) {
        // System.setProperty throws on a null value, so a property that was unset before the test
        // is cleared instead.
        if (previous == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, previous);
        }
    }

    /**
     * Depth-first and node before children, adding every ValidatorTransaction found at any depth
     * of the tree.
     */
    private static void collectValidated(ModelNode node, List<ValidatorTransaction> found) {
        if (node instanceof ValidatorTransaction) {
            found.add((ValidatorTransaction) node);
        }
        for (ModelNode child : node.getChildren()) {
            collectValidated(child, found);
        }
    }
}
