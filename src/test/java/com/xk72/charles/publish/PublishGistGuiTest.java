/*
 * Checks the Publish Gist action end to end: a local page server supplies a transaction recorded
 * through the proxy, and a local GistServer receives the publish, reached by pointing the
 * charles.gist.url system property at it. The test saves the gist token, the open-gist flag, the
 * publish.gist.url warned flag and the property, then sets its own values. It then selects the
 * recorded transaction, clicks Tools > Publish Gist, reads the gist address from the "Gist
 * Published" dialog and fetches it directly. The finally block restores each saved value and stops
 * both servers.
 */
package com.xk72.charles.publish;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.model.Transaction;

import java.awt.Container;
import java.awt.Window;
import java.net.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.gist.GistServer;

import static com.xk72.charles.gui.GuiProgram.find;
import static com.xk72.charles.gui.GuiProgram.menuItem;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.GuiProgram.proxy;
import static org.junit.jupiter.api.Assertions.*;

class PublishGistGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void publishGistPostsTheSelectionAndShowsItsAddress() throws Exception {
        // Answers every request with 200, text/plain, "published body".
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "published body"));
        // Port 0 lets the server pick a free port, read back with getPort.
        GistServer gists = new GistServer(0);
        gists.start();
        GistIntegrationConfiguration configuration = CharlesContext.getInstance().getConfiguration().getGistIntegrationConfiguration();
        UserInterfaceConfiguration ui = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
        String previousToken = configuration.getAuthToken();
        boolean previousOpen = configuration.isOpenGist();
        boolean previousWarned = ui.alreadyWarned("publish.gist.url");
        String previousUrl = System.getProperty("charles.gist.url");
        System.setProperty("charles.gist.url", "http://127.0.0.1:" + gists.getPort());
        try {
            // Test values are set only inside the try, so the finally block always restores what
            // was saved above.
            configuration.setAuthToken("local-token");
            configuration.setOpenGist(false);
            // Cleared so the warning keyed publish.gist.url counts as not yet shown.
            ui.changeWarned("publish.gist.url", false);

            HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + "/publish/page", proxy());
            Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/publish/page".equals(t.getPath()) && t.getResponseStatus() == 200);
            assertNotNull(recorded, "recorded request");
            GuiProgram.selectInSession(recorded);
            onEdt(() -> {
                menuItem("Tools", "Publish Gist").doClick();
                return null;
            });

            String address = null;
            // Polls at most 100 times at 100 ms.
            for (int i = 0; i < 100 && address == null; i++) {
                Thread.sleep(100);
                address = onEdt(() -> {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing() && "Gist Published".equals(((JDialog) window).getTitle())) {
                            // Looks for a loopback URL with a port, then /gists/ and a number. The
                            // dialog is disposed whether or not it matches; "" is returned when it
                            // has no address, which still ends the loop.
                            Matcher matcher = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/gists/\\d+").matcher(texts((JDialog) window));
                            window.dispose();
                            return matcher.find() ? matcher.group() : "";
                        }
                    }
                    // Null means the dialog has not appeared yet, so polling goes on.
                    return null;
                });
            }
            assertNotNull(address, "the Gist Published notice");
            // Fetched with no proxy, so this check is not recorded itself; gist[0] holds the
            // status and gist[1] the body.
            String[] gist = HeadlessProgram.get(address, Proxy.NO_PROXY);
            assertEquals("200", gist[0], "the stand-in stored the gist at " + address);
            // The stored gist must contain both the page's response body and its path.
            assertTrue(gist[1].contains("published body"), gist[1]);
            assertTrue(gist[1].contains("/publish/page"), gist[1]);
        } finally {
            configuration.setAuthToken(previousToken);
            configuration.setOpenGist(previousOpen);
            ui.changeWarned("publish.gist.url", previousWarned);
            // System.setProperty rejects a null value, so an unset property is cleared instead.
            if (previousUrl == null) {
                System.clearProperty("charles.gist.url");
            } else {
                System.setProperty("charles.gist.url", previousUrl);
            }
            gists.stop();
            server.stop(0);
        }
    }

    /**
     * Joins, one per line, the message of each JOptionPane, then the text of each JLabel and each
     * text component under root.
     */
    private static String texts(Container root) {
        StringBuilder text = new StringBuilder();
        for (JOptionPane pane : find(root, JOptionPane.class)) {
            text.append(pane.getMessage()).append('\n');
        }
        for (JLabel label : find(root, JLabel.class)) {
            text.append(label.getText()).append('\n');
        }
        for (JTextComponent field : find(root, JTextComponent.class)) {
            text.append(field.getText()).append('\n');
        }
        return text.toString();
    }
}
