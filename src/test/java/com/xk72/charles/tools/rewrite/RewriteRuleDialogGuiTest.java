/*
 * Builds a Rewrite set entirely through the GUI, with a location for a local test server, a
 * request header rule and a response body rule, then sends a request through the proxy and checks
 * that both rules changed the body. One rule dialog is clicked with mouse events posted to the
 * event queue, which checks that it receives input while the Rewrite dialog is open. A last pass
 * adds a set and cancels, expecting the configuration to be unchanged. The finally block restores
 * the sets and the enabled flag and stops the server.
 */
package com.xk72.charles.tools.rewrite;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.GuiProgram;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.settings.SettingsAppliedGuiTest.*;
import static org.junit.jupiter.api.Assertions.*;

class RewriteRuleDialogGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    /**
     * A Modify Header rule and a Body rule added through the Rewrite Rule dialog, which takes the mouse while the
     * Rewrite dialog is open, rewrite the exchange once OK is pressed; a set added and then cancelled is not kept.
     */
    @Test
    void rulesAddedInTheRuleDialogRewriteTheExchange() throws Exception {
        RewriteTool tool = CharlesContext.getInstance().getTool(RewriteTool.class);
        RewriteConfiguration config = (RewriteConfiguration) tool.getConfiguration();
        // Copies taken before any change, used both by the count assertions and by the finally
        // block.
        List<RewriteSet> sets = new ArrayList<>(config.getSets());
        boolean enabled = config.isToolEnabled();
        // answers with the User-Agent it was sent
        HttpServer server = HeadlessProgram.server(exchange -> {
            // The reply echoes the User-Agent the server received, so the header rule's effect
            // shows up in the response body.
            byte[] body = ("hello " + exchange.getRequestHeaders().getFirst("User-Agent")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The same port goes into the set's location and into the request URL, so the set's
        // location matches this server.
        int port = server.getAddress().getPort();
        try {
            JDialog dialog = open("Tools", "Rewrite\u2026");
            onEdt(() -> {
                button(dialog, "Enable Rewrite").setSelected(true);
                // The first showing Add button belongs to the sets table and creates the new set
                // whose editor is used next.
                addButtons(dialog).get(0).doClick();
                return null;
            });
            // the new set's editor: its locations' Add, then its rules' Add
            JDialog location = openFrom(dialog, onEdt(() -> addButtons(dialog).get(1)));
            onEdt(() -> {
                fields(location, "Host:").get(0).setText("127.0.0.1");
                fields(location, "Port:").get(0).setText(String.valueOf(port));
                return null;
            });
            close(location, "OK");

            JDialog header = openFrom(dialog, onEdt(() -> addButtons(dialog).get(2)));
            onEdt(() -> {
                showing(header, JComboBox.class, c -> true).setSelectedItem(RewriteRule.NAME_HEADER_MODIFY);
                // Posted rather than sent with doClick, so the check that follows passes only if
                // the rule dialog really gets queued mouse input while the Rewrite dialog is also
                // open.
                click(button(header, "Request"));
                return null;
            });
            assertTrue(onEdt(() -> button(header, "Request").isSelected()), "the rule dialog takes a click");
            onEdt(() -> {
                fields(header, "Name:").get(0).setText("User-Agent");
                // The first Value field holds the text to match and the second its replacement, so
                // a User-Agent beginning Java/ goes out beginning rewritten/.
                fields(header, "Value:").get(0).setText("Java");
                fields(header, "Value:").get(1).setText("rewritten");
                return null;
            });
            close(header, "OK");

            JDialog body = openFrom(dialog, onEdt(() -> addButtons(dialog).get(2)));
            onEdt(() -> {
                showing(body, JComboBox.class, c -> true).setSelectedItem(RewriteRule.NAME_BODY);
                button(body, "Response").doClick();
                // Replaces hello with bye in the response body, after the server has already put
                // the rewritten User-Agent into it.
                fields(body, "Value:").get(0).setText("hello");
                fields(body, "Value:").get(1).setText("bye");
                return null;
            });
            close(body, "OK");
            close(dialog, "OK");

            assertEquals(sets.size() + 1, config.getSets().size());
            // The new set sits at index sets.size() and must hold both rules.
            assertEquals(2, config.getSets().get(sets.size()).getRules().size());
            String answer = HeadlessProgram.get("http://127.0.0.1:" + port + "/rewrite", GuiProgram.proxy())[1];
            // Both rules applied: the server's hello rewritten/... becomes bye rewritten/...;
            // without the header rule the body would start bye Java/ instead.
            assertTrue(answer.startsWith("bye rewritten/"), answer);

            // Snapshot of the applied sets. Adding a set and then pressing Cancel must leave the
            // list equal to it.
            List<RewriteSet> saved = new ArrayList<>(config.getSets());
            JDialog again = open("Tools", "Rewrite\u2026");
            onEdt(() -> {
                addButtons(again).get(0).doClick();
                return null;
            });
            close(again, "Cancel");
            assertEquals(saved, config.getSets());
        } finally {
            // Replaces the list with the saved copy, then applies the restored state through
            // tool.update() before the server is stopped.
            config.setSets(sets);
            config.setToolEnabled(enabled);
            tool.update();
            server.stop(0);
        }
    }

    /**
     * The showing Add buttons: the sets', then the selected set's locations' and rules'.
     */
    private static List<AbstractButton> addButtons(JDialog dialog) {
        // Keeps only the showing Add buttons, in the order find returns them, so the indexes 0, 1
        // and 2 used above depend on which panels are visible at that moment.
        return GuiProgram.find(dialog.getContentPane(), AbstractButton.class).stream()
            .filter(b -> "Add".equals(b.getText()) && b.isShowing()).collect(Collectors.toList());
    }

    /**
     * A mouse press and release on the control, put on the event queue as the user's click is, so a window that
     * a modal dialog blocks does not get it.
     */
    private static void click(Component c) {
        // The press carries the button-1 down mask and the release carries none. Both are at point
        // (5, 5) inside the control, with a click count of one and the same time stamp.
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        long now = System.currentTimeMillis();
        queue.postEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
        queue.postEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
    }
}
