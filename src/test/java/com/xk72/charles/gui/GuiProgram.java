package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.TransactionViewerPane;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;

/**
 * Starts the GUI program once per test JVM as the README does ({@code Main -config FILE}, under Xvfb), and gives
 * tests the main window to drive.
 */
public final class GuiProgram {

    private static CharlesFrame frame;
    private static int proxyPort;

    private GuiProgram() {
    }

    /**
     * Starts the program once per JVM; later calls return the same frame. It is synchronized so
     * two tests starting together cannot run Main twice.
     */
    public static synchronized CharlesFrame start() throws Exception {
        if (frame == null) {
            Path dir = Files.createTempDirectory("gui");
            // Picks fresh ports for the proxy and SOCKS listeners and writes them into the config
            // Main reads.
            proxyPort = HeadlessProgram.freePort();
            Path config = dir.resolve("charles.config");
            Files.writeString(config, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<com.xk72.charles.config.CharlesConfiguration>\n"
                + "<startupConfiguration><newSession>true</newSession><checkUpdates>false</checkUpdates></startupConfiguration>\n"
                + "<proxyConfiguration><port>" + proxyPort + "</port><socksPort>" + HeadlessProgram.freePort() + "</socksPort></proxyConfiguration>\n"
                + "</com.xk72.charles.config.CharlesConfiguration>\n");
            // Set before Main.main runs, so the program's data lives under the temp directory.
            System.setProperty("charles.data", dir.resolve("data").toString());
            Main.main(new String[]{"-config", config.toString()});
            // Polls up to 300 times 100 ms (30 s) for the frame to exist and show. If it never
            // does, the frame returned is null or not yet showing.
            for (int i = 0; i < 300 && (frame == null || !frame.isShowing()); i++) {
                Thread.sleep(100);
                // getInstance throws until the frame exists. Looking it up on the event thread
                // avoids reading it half built.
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

    /**
     * Must be called off the event thread: invokeAndWait throws an Error when called on it. Any
     * Exception from the call, checked or not, is rethrown on the caller's thread.
     */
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

    /**
     * Depth first, with each child before its descendants. The root itself is never included.
     */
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
            // Passes only when the select succeeds and the front window is the session window
            // holding this exact transaction. Retries 50 times 100 ms (5 s).
            if (onEdt(() -> showInSession(transaction) && frame.getSelectedFrame() instanceof SessionFrame
                    && ((SessionFrame) frame.getSelectedFrame()).getSelectedModelNode() == transaction)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not selected in the session window: " + transaction);
    }

    /**
     * Off the event thread: brings the recording session's window to the front and waits until it is the selected one.
     */
    public static void showRecordingSession() throws Exception {
        onEdt(() -> {
            frame.bringToFront(session());
            return null;
        });
        if (!await(() -> frame.getSelectedFrame() == session())) {
            throw new AssertionError("recording session in front");
        }
    }

    /**
     * Off the event thread: tests on the event thread every 100 ms, for up to 10 s, until the test holds.
     */
    public static boolean await(Callable<Boolean> test) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (onEdt(test::call)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Sends a GET for the path through the program and gives the host name as the structure view shows it.
     */
    public static String record(HttpServer server, String path) throws Exception {
        String host = "127.0.0.1:" + server.getAddress().getPort();
        HeadlessProgram.get("http://" + host + path, proxy());
        return host;
    }

    /**
     * The session window that records: the one whose session is the proxy's.
     */
    public static SessionFrame session() {
        for (SessionFrame session : find(CharlesFrame.getInstance().getContentPane(), SessionFrame.class)) {
            // Compared by identity: only the window showing the proxy's live Session counts, not a
            // window for a loaded file.
            if (session.getSession() == CharlesContext.getInstance().getProxyManager().getSession()) {
                return session;
            }
        }
        throw new AssertionError("no recording session window");
    }

    /**
     * Selects the tab with the title in the first tabbed pane under the root that has one; on the event thread.
     */
    public static void selectTab(Container root, String title) {
        for (JTabbedPane tabs : find(root, JTabbedPane.class)) {
            int index = tabs.indexOfTab(title);
            if (index >= 0) {
                tabs.setSelectedIndex(index);
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /**
     * Off the event thread: sets the Sequence view's layout (0 the tree list, 1 the table) and selects the navigator
     * tab with the title in the recording session window.
     */
    public static void showNavigator(int sequenceLayout, String tab) throws Exception {
        onEdt(() -> {
            CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().setSessionNavSequenceLayout(sequenceLayout);
            selectTab(session(), tab);
            return null;
        });
    }

    /**
     * Waits for a dialog that was not among the windows before (or not showing then) to show.
     */
    public static JDialog waitForDialog(List<Window> before, String what) throws Exception {
        // before must be snapshotted before the action that opens the dialog. The first new
        // showing JDialog wins. Polls 200 times 50 ms (10 s).
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            JDialog dialog = onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing() && !before.contains(window)) {
                        return (JDialog) window;
                    }
                }
                return null;
            });
            if (dialog != null) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog from " + what);
    }

    /**
     * The file chooser of the showing dialog, once one shows.
     */
    public static JFileChooser awaitChooser() throws Exception {
        for (int i = 0; i < 100; i++) {
            JFileChooser chooser = onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        // Returns the first chooser in the first showing dialog, whichever dialog
                        // that is. Polls up to 10 s.
                        for (JFileChooser found : find((Container) ((JDialog) window).getContentPane(), JFileChooser.class)) {
                            return found;
                        }
                    }
                }
                return null;
            });
            if (chooser != null) {
                return chooser;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no file chooser shown");
    }

    /**
     * The text of the labels and text components in the dialog; on the event thread.
     */
    public static String texts(Container root) {
        StringBuilder text = new StringBuilder();
        for (Component c : find(root, Component.class)) {
            if (c instanceof JLabel) {
                text.append(((JLabel) c).getText()).append(' ');
            } else if (c instanceof JTextComponent) {
                text.append(((JTextComponent) c).getText()).append(' ');
            }
        }
        return text.toString();
    }

    /**
     * Off the event thread: the showing text field of the main window whose text the test accepts, once one shows;
     * null if none does.
     */
    public static JTextField awaitTextField(Predicate<String> text) throws Exception {
        JTextField found = null;
        // Sleeps before each check, so this takes at least 100 ms even if the field already shows.
        // Gives up after about 10 s.
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(100);
            found = onEdt(() -> {
                for (JTextField field : find(frame.getContentPane(), JTextField.class)) {
                    if (field.isShowing() && text.test(field.getText())) {
                        return field;
                    }
                }
                return null;
            });
        }
        return found;
    }

    /**
     * Clicks the showing buttons of the main window with the text; on the event thread.
     */
    public static void clickShowing(String text) {
        // Clicks every matching showing button, not just the first.
        for (AbstractButton button : find(frame.getContentPane(), AbstractButton.class)) {
            if (text.equals(button.getText()) && button.isShowing()) {
                button.doClick();
            }
        }
    }

    /**
     * Off the event thread: selects the nodes in the recording session window and right-clicks the selection, as the
     * user does; gives the context menu's item with the text, or null if none shows.
     */
    public static JMenuItem contextItem(String text, ModelNode... nodes) throws Exception {
        JMenuItem found = null;
        for (int i = 0; i < 50 && found == null; i++) {
            found = onEdt(() -> {
                SessionFrame session = session();
                frame.bringToFront(session);
                // One node uses the single select overload. The count check below retries while
                // the selection is still partial.
                boolean selected = nodes.length == 1 ? session.select(nodes[0]) : session.select(nodes);
                if (!selected || session.activeNavigator().getSelectedNodes().length != nodes.length) {
                    return null;
                }
                JComponent navigator = session.activeNavigator().getComponent();
                Rectangle row = navigator instanceof JTree
                    ? ((JTree) navigator).getPathBounds(((JTree) navigator).getSelectionPath())
                    : ((JTable) navigator).getCellRect(((JTable) navigator).getSelectedRow(), 0, true);
                // A BUTTON3 press with popupTrigger true, 2 px inside the selected row, is what
                // opens the context menu. dispatchEvent delivers it at once on this thread.
                navigator.dispatchEvent(new MouseEvent(navigator, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                    row.x + 2, row.y + 2, 1, true, MouseEvent.BUTTON3));
                for (Window window : Window.getWindows()) {
                    for (JMenuItem item : find(window, JMenuItem.class)) {
                        if (text.equals(item.getText()) && item.isShowing()) {
                            return item;
                        }
                    }
                }
                return null;
            });
            // No pause once the item is found. Without it, gives up after 50 tries (about 5 s).
            Thread.sleep(found == null ? 100 : 0);
        }
        return found;
    }

    // the viewers of the recording session window's selected transaction

    /**
     * The viewer tabs of the side (Request, Response ...) in the recording session window; on the event thread.
     */
    public static JTabbedPane viewerTabs(String side) {
        for (JTabbedPane tabs : find(session(), JTabbedPane.class)) {
            // Viewer tab panes are recognised by a client property holding a TransactionViewerPane
            // whose title names the side. Hidden panes are skipped.
            Object pane = tabs.getClientProperty("myClientProperty");
            if (pane instanceof TransactionViewerPane && side.equals(((TransactionViewerPane) pane).getTitle()) && tabs.isShowing()) {
                return tabs;
            }
        }
        return null;
    }

    /**
     * Shows the side (Request, Response ...) of the selected transaction, or its Contents tab where the sides share
     * one, and gives the side's viewer tabs, or null while there are none; on the event thread.
     */
    public static JTabbedPane sideTabs(String side) {
        // Null while the window has no view panel, e.g. before anything is selected.
        if (session().getCurrentViewPanel() == null) {
            return null;
        }
        // Assumes the view panel's component is a tabbed pane.
        JTabbedPane top = (JTabbedPane) session().getCurrentViewPanel().getComponent();
        for (int t = 0; t < top.getTabCount(); t++) {
            // Every matching tab is selected in turn, so when both the side and Contents exist,
            // the later one ends up selected.
            if (top.getTitleAt(t).equals(side) || top.getTitleAt(t).equals("Contents")) {
                top.setSelectedIndex(t);
            }
        }
        return viewerTabs(side);
    }

    /**
     * Off the event thread: shows the side and picks its viewer tab as the user would, once the side has it; gives
     * the tab's component.
     */
    public static Component pick(String side, String tab) throws Exception {
        // Retries 50 times 100 ms (5 s) because viewer tabs appear after the side is shown.
        for (int i = 0; i < 50; i++) {
            Component picked = onEdt(() -> {
                JTabbedPane viewers = sideTabs(side);
                if (viewers == null || viewers.indexOfTab(tab) < 0) {
                    return null;
                }
                viewers.setSelectedIndex(viewers.indexOfTab(tab));
                return viewers.getSelectedComponent();
            });
            if (picked != null) {
                return picked;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(side + " has no " + tab + " tab: " + tabTitles(side));
    }

    public static String tabTitles(String side) throws Exception {
        return onEdt(() -> {
            StringBuilder titles = new StringBuilder();
            JTabbedPane tabs = viewerTabs(side);
            // With no viewer tabs this gives an empty string, which still reads in the failure
            // message.
            for (int t = 0; tabs != null && t < tabs.getTabCount(); t++) {
                titles.append(tabs.getTitleAt(t)).append(' ');
            }
            return titles.toString();
        });
    }

    /**
     * Waits for the viewer to show each text (viewers fill their component after the tab is shown), then paints it.
     */
    public static void assertShows(Component shown, String... expected) throws Exception {
        for (String text : expected) {
            // Each expected text gets its own 5 s wait, so three texts can take up to 15 s.
            for (int i = 0; i < 50 && !textOf(shown).contains(text); i++) {
                Thread.sleep(100);
            }
            if (!textOf(shown).contains(text)) {
                throw new AssertionError("shows " + text + ": " + textOf(shown));
            }
        }
        paint(shown);
    }

    /**
     * Paints the component as the screen would, so a fault in its painting fails the test.
     */
    public static void paint(Component shown) throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                onEdt(() -> {
                    // At least 1 by 1 pixel, because BufferedImage rejects a zero width or height,
                    // which a component not yet laid out has.
                    BufferedImage image = new BufferedImage(Math.max(shown.getWidth(), 1), Math.max(shown.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = image.createGraphics();
                    try {
                        shown.paint(g);
                    } finally {
                        g.dispose();
                    }
                    return null;
                });
                return;
            } catch (RuntimeException e) {
                // a viewer's background load may still be filling the document the view lays out
                if (attempt == 3 || !(e.getCause() instanceof javax.swing.text.BadLocationException)) {
                    // Any other fault, or a third BadLocationException, fails at once. The two
                    // retries wait 200 ms each. onEdt rethrows the RuntimeException itself, so
                    // getCause() is the painting fault.
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * The text the component shows: its text fields, labels, tree nodes and table cells (with every tree table row
     * opened).
     */
    public static String textOf(Component root) throws Exception {
        return onEdt(() -> {
            StringBuilder text = new StringBuilder();
            List<JComponent> all = find((Container) root, JComponent.class);
            if (root instanceof JComponent) {
                // find() leaves out the root, so the root is added first to count a root that is
                // itself a text component, label, tree or table.
                all.add(0, (JComponent) root);
            }
            for (JComponent c : all) {
                if (c instanceof JTextComponent) {
                    text.append(((JTextComponent) c).getText()).append('\n');
                } else if (c instanceof JLabel) {
                    text.append(((JLabel) c).getText()).append('\n');
                } else if (c instanceof JTree) {
                    TreeModel model = ((JTree) c).getModel();
                    appendTree(model, model.getRoot(), text);
                }
                if (c instanceof JTreeTable) {
                    // the user opens every row, so the table shows the values of the nested ones
                    JTree tree = ((JTreeTable) c).getTree();
                    // getRowCount() grows as rows expand, so the loop also reaches and opens
                    // nested rows.
                    for (int r = 0; r < tree.getRowCount(); r++) {
                        tree.expandRow(r);
                    }
                    appendTree(tree.getModel(), tree.getModel().getRoot(), text);
                }
                if (c instanceof JTable) {
                    JTable table = (JTable) c;
                    for (int r = 0; r < table.getRowCount(); r++) {
                        for (int col = 0; col < table.getColumnCount(); col++) {
                            // Uses view indices; an empty cell is appended as "null".
                            text.append(table.getValueAt(r, col)).append(' ');
                        }
                        text.append('\n');
                    }
                }
            }
            return text.toString();
        });
    }

    private static void appendTree(TreeModel model, Object node, StringBuilder text) {
        // Appends each node's toString(), depth first, including nodes the tree has collapsed.
        text.append(node).append('\n');
        for (int i = 0; i < model.getChildCount(node); i++) {
            appendTree(model, model.getChild(node, i), text);
        }
    }
}
