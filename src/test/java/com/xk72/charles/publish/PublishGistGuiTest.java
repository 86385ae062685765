package com.xk72.charles.publish;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.gist.GistServer;

import static org.junit.jupiter.api.Assertions.*;

class PublishGistGuiTest {

    private static CharlesFrame frame;
    private static int proxyPort;

    @BeforeAll
    static void start() throws Exception {
        // the shared harness is package-private in com.xk72.charles.gui
        Class<?> program = Class.forName("com.xk72.charles.gui.GuiProgram");
        Method start = program.getDeclaredMethod("start");
        start.setAccessible(true);
        frame = (CharlesFrame) start.invoke(null);
        Method port = program.getDeclaredMethod("proxyPort");
        port.setAccessible(true);
        proxyPort = (Integer) port.invoke(null);
    }

    @Test
    void publishGistPostsTheSelectionAndShowsItsAddress() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "published body"));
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
            configuration.setAuthToken("local-token");
            configuration.setOpenGist(false);
            ui.changeWarned("publish.gist.url", false);

            HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + "/publish/page",
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
            Transaction page = null;
            for (int i = 0; i < 100 && page == null; i++) {
                Thread.sleep(100);
                TransactionCollector collector = new TransactionCollector();
                collector.collect(CharlesContext.getInstance().getProxyManager().getSession());
                for (Transaction transaction : collector.getTransactions()) {
                    if ("/publish/page".equals(transaction.getPath()) && transaction.getResponseStatus() == 200) {
                        page = transaction;
                    }
                }
            }
            assertNotNull(page, "recorded request");
            Transaction recorded = page;
            onEdt(() -> {
                assertTrue(showInSession(recorded));
                menuItem("Tools", "Publish Gist").doClick();
                return null;
            });

            String address = null;
            for (int i = 0; i < 100 && address == null; i++) {
                Thread.sleep(100);
                address = onEdt(() -> {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing() && "Gist Published".equals(((JDialog) window).getTitle())) {
                            Matcher matcher = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/gists/\\d+").matcher(texts((JDialog) window));
                            window.dispose();
                            return matcher.find() ? matcher.group() : "";
                        }
                    }
                    return null;
                });
            }
            assertNotNull(address, "the Gist Published notice");
            String[] gist = HeadlessProgram.get(address, Proxy.NO_PROXY);
            assertEquals("200", gist[0], "the stand-in stored the gist at " + address);
            assertTrue(gist[1].contains("published body"), gist[1]);
            assertTrue(gist[1].contains("/publish/page"), gist[1]);
        } finally {
            configuration.setAuthToken(previousToken);
            configuration.setOpenGist(previousOpen);
            ui.changeWarned("publish.gist.url", previousWarned);
            if (previousUrl == null) {
                System.clearProperty("charles.gist.url");
            } else {
                System.setProperty("charles.gist.url", previousUrl);
            }
            gists.stop();
            server.stop(0);
        }
    }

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

    private static JMenuItem menuItem(String menu, String item) {
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
            JMenu candidate = frame.getJMenuBar().getMenu(m);
            for (int i = 0; menu.equals(candidate.getText()) && i < candidate.getItemCount(); i++) {
                if (candidate.getItem(i) != null && item.equals(candidate.getItem(i).getText())) {
                    return candidate.getItem(i);
                }
            }
        }
        throw new AssertionError(menu + " > " + item);
    }

    /**
     * Brings the recording session's window to the front and selects the transaction in it, as a click in its tree does.
     */
    private static boolean showInSession(Transaction transaction) {
        SessionFrame session = frame.findSessionFrame(CharlesContext.getInstance().getProxyManager().getSession());
        frame.bringToFront(session);
        return session.select(transaction);
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
