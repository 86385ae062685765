/*
 * Drives the Breakpoints window of the running GUI through five tests. Each test pauses one
 * request or response at a breakpoint and then picks Abort, Execute after an edit, or Continue.
 * The helper paused starts a local HttpServer that records each hit's path and X-Bp header, and
 * adds a breakpoint for that path. It then turns breakpoints on through the Proxy menu, sends the
 * request through the proxy on another thread and polls the window until the paused text shows.
 * The test's Decision then acts on that component and reads the client's status and body from the
 * future, and paused undoes its breakpoint and menu state in finally.
 */
package com.xk72.charles.tools.breakpoints;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.transaction.TransactionEditorPanel;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;

import java.awt.Component;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.find;
import static com.xk72.charles.gui.GuiProgram.menuItem;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Abort, a response edit, a response's tab titles, a recorded request edit and a URL edit in the Breakpoints window.
 */
class BreakpointDecisionsGuiTest {

    /**
     * Main window opened once before all tests; every Swing search here starts from its content
     * pane.
     */
    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void abortFailsTheRequestBeforeTheServer() throws Exception {
        Queue<String> seen = new ConcurrentLinkedQueue<>();
        // With request true the marker paused looks for is the URL, and the server must not have
        // been reached yet.
        paused("/bpd/abort", true, seen, (answer, shown) -> {
            press("Abort");
            String[] response = answer.get(10, TimeUnit.SECONDS);
            // An abort can surface either as an exception in send, giving a string starting with
            // "failed", or as a status of 500 or more; parseInt runs only when the first check is
            // false, so it never sees the "failed" text.
            assertTrue(response[0].startsWith("failed") || Integer.parseInt(response[0]) >= 500, "the client gets an error: " + response[0]);
            assertTrue(seen.isEmpty(), "nothing reached the server");
        });
    }

    @Test
    void responseBreakpointSendsTheEditedResponse() throws Exception {
        Queue<String> seen = new ConcurrentLinkedQueue<>();
        // With request false the window shows the server's body, and the edit replaces what the
        // client receives.
        paused("/bpd/response", false, seen, (answer, shown) -> {
            JTextComponent body = onEdt(() -> {
                // The bottom of the editor holds the body tabs; selecting Text first makes its
                // text component showing, which the isShowing filter needs because hidden tabs
                // hold text components too.
                JTabbedPane tabs = (JTabbedPane) editorOf(shown).getBottomComponent();
                tabs.setSelectedIndex(tabs.indexOfTab("Text"));
                return find(tabs, JTextComponent.class).stream().filter(Component::isShowing).findFirst().orElse(null);
            });
            assertNotNull(body, "the response body in the Text tab");
            onEdt(() -> {
                body.setText("edited response");
                return null;
            });
            press("Execute");
            String[] response = answer.get(10, TimeUnit.SECONDS);
            assertEquals("200", response[0]);
            assertEquals("edited response", response[1]);
        });
    }

    @Test
    void responseBreakpointTabsNameTheResponse() throws Exception {
        paused("/bpd/continue", false, new ConcurrentLinkedQueue<>(), (answer, shown) -> {
            // Here the split pane's parent is the tabbed pane whose first two titles must read
            // Response and Edit Response.
            JTabbedPane tabs = (JTabbedPane) editorOf(shown).getParent();
            assertEquals(List.of("Response", "Edit Response"), onEdt(() -> List.of(tabs.getTitleAt(0), tabs.getTitleAt(1))));
            press("Continue");
            // Continue with no edit must pass the server's own body through unchanged.
            assertArrayEquals(new String[]{"200", "original response"}, answer.get(10, TimeUnit.SECONDS));
        });
    }

    @Test
    void editedRequestIsSentAndRecorded() throws Exception {
        Queue<String> seen = new ConcurrentLinkedQueue<>();
        paused("/bpd/record", true, seen, (answer, shown) -> {
            JTextComponent headers = onEdt(() -> {
                JTabbedPane tabs = (JTabbedPane) editorOf(shown).getTopComponent();
                tabs.setSelectedIndex(tabs.indexOfTab("Headers"));
                // Takes only the showing component whose text contains the X-Bp header that send
                // set to headerBefore.
                return find(tabs, JTextComponent.class).stream().filter(c -> c.isShowing() && c.getText().contains("X-Bp")).findFirst().orElse(null);
            });
            assertNotNull(headers, "the request headers in the Headers tab");
            onEdt(() -> {
                headers.setText(headers.getText().replace("headerBefore", "headerAfter"));
                return null;
            });
            press("Execute");
            assertEquals("200", answer.get(10, TimeUnit.SECONDS)[0]);
            // seen holds "path X-Bp-value" for each server hit, so this entry shows the edited
            // header left the proxy.
            assertTrue(seen.contains("/bpd/record headerAfter"), "the server got the edited header: " + seen);
            // Requiring a response header picks a transaction that got its response, so the check
            // reads the recorded request of the completed exchange.
            Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/bpd/record".equals(t.getPath()) && t.getResponseHeader() != null);
            assertNotNull(recorded, "the request recorded");
            assertEquals("headerAfter", recorded.getRequestHeader().getField("X-Bp"), "the recorded request is the edited one");
        });
    }

    @Test
    void editedUrlIsSent() throws Exception {
        Queue<String> seen = new ConcurrentLinkedQueue<>();
        paused("/bpd/url", true, seen, (answer, shown) -> {
            JTextField url = onEdt(() -> {
                // Looks through every BreakpointsFrame under the main window for a showing field
                // whose text ends with the paused path.
                for (BreakpointsFrame breakpoints : find(frame.getContentPane(), BreakpointsFrame.class)) {
                    for (JTextField field : find(breakpoints, JTextField.class)) {
                        if (field.isShowing() && field.getText().endsWith("/bpd/url")) {
                            return field;
                        }
                    }
                }
                return null;
            });
            assertNotNull(url, "the paused request's URL in the Breakpoints window");
            // Checked before the edit: the paused request must not have reached the server yet.
            assertTrue(seen.isEmpty(), "the request waits at the breakpoint");
            onEdt(() -> {
                url.setText(url.getText().replace("/bpd/url", "/bpd/edited"));
                return null;
            });
            press("Execute");
            assertEquals("200", answer.get(10, TimeUnit.SECONDS)[0]);
            // Exactly one hit, at the new path with the unchanged header, shows the original URL
            // was never sent.
            assertEquals(List.of("/bpd/edited headerBefore"), new ArrayList<>(seen), "the server saw the edited request");
        });
    }

    // helpers

    interface Decision {
        /**
         * Gets the future of the client's status and body, and the text component where paused
         * found the hit.
         */
        void decide(CompletableFuture<String[]> answer, Component shown) throws Exception;
    }

    /**
     * Sets a breakpoint on the path, sends a request to it and lets the test decide the hit shown in the Breakpoints
     * window; then puts the breakpoints back off and removes the breakpoint.
     */
    private static void paused(String path, boolean request, Queue<String> seen, Decision decision) throws Exception {
        // Logs each hit as path plus X-Bp value, then always answers 200 with the text "original
        // response".
        HttpServer server = HeadlessProgram.server(exchange -> {
            seen.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-Bp"));
            HeadlessProgram.respond(200, "text/plain", "original response").handle(exchange);
        });
        BreakpointsTool tool = CharlesContext.getInstance().getTool(BreakpointsTool.class);
        BreakpointsTool$BreakpointsConfiguration configuration = (BreakpointsTool$BreakpointsConfiguration) tool.getConfiguration();
        // The last two arguments are request and its negation, so each call sets one of the two
        // kinds; the port is the local server's actual port.
        BreakpointsTool$BreakpointsConfiguration$Breakpoint breakpoint = new BreakpointsTool$BreakpointsConfiguration$Breakpoint(
            new Location("http", "127.0.0.1", server.getAddress().getPort(), path, null), null, request, !request);
        try {
            configuration.getBreakpoints().add(breakpoint);
            onEdt(() -> {
                // The assert below confirms the menu click left the tool active before any request
                // is sent.
                menuItem("Proxy", "Enable Breakpoints").doClick();
                return null;
            });
            assertTrue(tool.isActive(), "breakpoints on");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
            // Sent off the test thread because the call blocks while the hit is paused; send never
            // throws, it returns failures as a string.
            CompletableFuture<String[]> answer = CompletableFuture.supplyAsync(() -> send(url));

            // the request shows its URL, the response its body
            String marker = request ? path : "original response";
            Component shown = null;
            // Polls up to 100 times at 100 ms, about ten seconds, for a showing text component
            // that holds the marker and sits inside a transaction editor.
            for (int i = 0; i < 100 && shown == null; i++) {
                Thread.sleep(100);
                shown = onEdt(() -> {
                    for (BreakpointsFrame breakpoints : find(frame.getContentPane(), BreakpointsFrame.class)) {
                        for (JTextComponent text : find(breakpoints, JTextComponent.class)) {
                            if (text.isShowing() && text.getText().contains(marker) && editorOf(text) != null) {
                                return text;
                            }
                        }
                    }
                    return null;
                });
            }
            assertNotNull(shown, "the paused " + (request ? "request" : "response") + " in the Breakpoints window");
            decision.decide(answer, shown);
        } finally {
            onEdt(() -> {
                // Guarded so a failed enable is not followed by a disable click.
                if (tool.isActive()) {
                    menuItem("Proxy", "Disable Breakpoints").doClick();
                }
                return null;
            });
            GuiProgram.showRecordingSession();
            // Runs after breakpoints are off, then the tool is updated and the config saved so the
            // removed breakpoint does not carry into later tests.
            configuration.getBreakpoints().remove(breakpoint);
            tool.update();
            CharlesContext.getInstance().saveConfig();
            server.stop(0);
        }
    }

    private static String[] send(String url) {
        try {
            // Goes through the running program's proxy; the X-Bp header lets the server and the
            // header edit be traced.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(GuiProgram.proxy());
            connection.setRequestProperty("X-Bp", "headerBefore");
            // The 15 s read timeout ends a request left paused, so the async task finishes even
            // when no decision is made.
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            // Statuses of 400 and up carry their body in the error stream, which may be null; that
            // case gives an empty body.
            java.io.InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new String[]{String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        } catch (Exception e) {
            // Any failure, including a dropped connection, becomes a one-element array starting
            // with "failed", which the abort test accepts.
            return new String[]{"failed " + e};
        }
    }

    /**
     * The editor (header tabs above, body tabs below) the component is in.
     */
    private static JSplitPane editorOf(Component component) {
        // Walks up the parent chain to the first split pane whose client property holds a
        // TransactionEditorPanel; returns null when none, which paused uses to skip text outside
        // an editor.
        for (Component c = component; c != null; c = c.getParent()) {
            if (c instanceof JSplitPane && ((JSplitPane) c).getClientProperty("myClientProperty") instanceof TransactionEditorPanel) {
                return (JSplitPane) c;
            }
        }
        return null;
    }

    private static void press(String text) throws Exception {
        onEdt(() -> {
            for (BreakpointsFrame breakpoints : find(frame.getContentPane(), BreakpointsFrame.class)) {
                for (AbstractButton button : find(breakpoints, AbstractButton.class)) {
                    // Clicks every showing button with exactly this label in any Breakpoints
                    // window; hidden ones are skipped.
                    if (text.equals(button.getText()) && button.isShowing()) {
                        button.doClick();
                    }
                }
            }
            return null;
        });
    }
}
