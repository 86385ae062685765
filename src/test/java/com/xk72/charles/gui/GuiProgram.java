package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Starts the GUI program once per test JVM as the README does ({@code Main -config FILE}, under Xvfb), and gives
 * tests the main window to drive.
 */
public final class GuiProgram {

    private static CharlesFrame frame;
    private static int proxyPort;

    private GuiProgram() {
    }

    public static synchronized CharlesFrame start() throws Exception {
        if (frame == null) {
            Path dir = Files.createTempDirectory("gui");
            proxyPort = HeadlessProgram.freePort();
            Path config = dir.resolve("charles.config");
            Files.writeString(config, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<com.xk72.charles.config.CharlesConfiguration>\n"
                + "<startupConfiguration><newSession>true</newSession><checkUpdates>false</checkUpdates></startupConfiguration>\n"
                + "<proxyConfiguration><port>" + proxyPort + "</port><socksPort>" + HeadlessProgram.freePort() + "</socksPort></proxyConfiguration>\n"
                + "</com.xk72.charles.config.CharlesConfiguration>\n");
            System.setProperty("charles.data", dir.resolve("data").toString());
            Main.main(new String[]{"-config", config.toString()});
            for (int i = 0; i < 300 && (frame == null || !frame.isShowing()); i++) {
                Thread.sleep(100);
                frame = onEdt(() -> {
                    try {
                        return CharlesFrame.getInstance();
                    } catch (NoCharlesFrameException notYet) {
                        return null;
                    }
                });
            }
        }
        return frame;
    }

    public static int proxyPort() {
        return proxyPort;
    }

    public static Proxy proxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
    }

    public interface EdtCall<T> {
        T call() throws Exception;
    }

    public static <T> T onEdt(EdtCall<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    public static <T extends Component> List<T> find(Container root, Class<T> type) {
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

    /**
     * The item of the menu bar's menu; on the event thread.
     */
    public static JMenuItem menuItem(String menuText, String itemText) {
        return menuItem(menuText, itemText::equals, itemText);
    }

    /**
     * The first item of the menu bar's menu whose text the test accepts; on the event thread.
     */
    public static JMenuItem menuItem(String menuText, Predicate<String> itemText, String what) {
        JMenuBar bar = frame.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            if (menu.getText().equals(menuText)) {
                // some menus are filled when they open
                menu.setSelected(true);
                menu.setSelected(false);
                for (Component item : menu.getMenuComponents()) {
                    if (item instanceof JMenuItem && itemText.test(((JMenuItem) item).getText())) {
                        return (JMenuItem) item;
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + menuText + " > " + what);
    }

    public static AbstractButton button(Container root, String text) {
        for (AbstractButton button : find(root, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Brings the recording session's window to the front and selects the transaction in it, as a click in its tree
     * does; on the event thread.
     */
    public static boolean showInSession(Transaction transaction) {
        SessionFrame session = frame.findSessionFrame(CharlesContext.getInstance().getProxyManager().getSession());
        frame.bringToFront(session);
        return session.select(transaction);
    }

    /**
     * Off the event thread: shows the transaction in the recording session's window and waits until the window
     * holds it selected (a transaction just recorded reaches the tree on the event thread a little later).
     */
    public static void selectInSession(Transaction transaction) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (onEdt(() -> showInSession(transaction) && frame.getSelectedFrame() instanceof SessionFrame
                    && ((SessionFrame) frame.getSelectedFrame()).getSelectedModelNode() == transaction)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not selected in the session window: " + transaction);
    }
}
