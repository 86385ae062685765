/*
 * Checks the main window itself: its menu bar, toolbar and status bar, its tray icon menu, and
 * that closing it saves the window bounds and ends the program. The first two tests share one
 * program started in start(). The tray test needs an external tray process and, in finally, brings
 * the frame back to the front and kills that process. The close test runs ClosedProgram in a
 * separate JVM, reads the config path the child prints, waits for a clean exit and then searches
 * that file for the bounds the child set. The helpers item, fire and toggleTwice act on AWT tray
 * menu items by dispatching the events a click would produce.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MainWindowGuiTest {

    /**
     * The shared main window returned by GuiProgram.start(), set once before any test.
     */
    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void mainWindowOpensWithMenusToolbarAndStatusBar() throws Exception {
        assertTrue(frame.isShowing());
        List<String> menus = GuiProgram.onEdt(() -> {
            List<String> names = new ArrayList<>();
            JMenuBar bar = frame.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                names.add(bar.getMenu(i).getText());
            }
            return names;
        });
        // All seven top-level menus, in this exact order.
        assertEquals(List.of("File", "Edit", "View", "Proxy", "Tools", "Window", "Help"), menus);
        assertFalse(GuiProgram.find(frame.getContentPane(), JToolBar.class).isEmpty(), "toolbar");
        assertFalse(GuiProgram.find(frame.getContentPane(), StatusPanelLabel.class).isEmpty(), "status bar");
    }

    /**
     * The tray needs a system tray on the display: trayer (Debian's package, which .ci/run installs) is one.
     */
    @Test
    void trayMenuShowsTheWindowAndTogglesRecordingThrottlingBreakpointsAndExternalProxies() throws Exception {
        // Output is discarded so the tray process can never block on a full pipe.
        Process trayer = new ProcessBuilder("trayer").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        CharlesContext ctx = CharlesContext.getInstance();
        UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        try {
            // Tray support appears only once the tray process is running, so it is polled.
            assertTrue(GuiProgram.await(SystemTray::isSupported), "a system tray on the display");
            PopupMenu popup = GuiProgram.onEdt(() -> {
                // Turning the setting off and then on installs the icon afresh, whatever the
                // setting was before; exactly one icon must result, or popup stays null.
                ui.setShowTrayIcon(false);
                ui.setShowTrayIcon(true);
                TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
                return icons.length == 1 ? icons[0].getPopupMenu() : null;
            });
            assertNotNull(popup, "the tray icon is installed");

            // Item 0 is the show/hide entry; its label flips between Hide Charles and Show Charles
            // with the window's visibility.
            MenuItem showHide = popup.getItem(0);
            assertEquals("Hide Charles", showHide.getLabel());
            GuiProgram.onEdt(() -> fire(showHide));
            assertTrue(GuiProgram.await(() -> !frame.isShowing() && "Show Charles".equals(showHide.getLabel())), "hidden");
            GuiProgram.onEdt(() -> fire(showHide));
            assertTrue(GuiProgram.await(() -> frame.isShowing() && "Hide Charles".equals(showHide.getLabel())), "shown again");

            IBreakpointsTool breakpoints = ctx.getTool(IBreakpointsTool.class);
            // Recording counts as on while the proxy manager has a session.
            toggleTwice(item(popup, "Recording"), () -> ctx.getProxyManager().getSession() != null);
            toggleTwice(item(popup, "Throttling"), () -> ctx.getProxyManager().isThrottlingEnabled());
            toggleTwice(item(popup, "Breakpoints"), breakpoints::isActive);
            toggleTwice(item(popup, "External Proxy Servers"),
                () -> ctx.getConfiguration().getExternalProxyConfiguration().isEnabled());
            // The exit entry is checked only by its label and never fired, so the shared program
            // keeps running.
            assertEquals("Exit Charles", popup.getItem(popup.getItemCount() - 1).getLabel());

            GuiProgram.onEdt(() -> {
                ui.setShowTrayIcon(false);
                return null;
            });
            // Checked after the setting call has returned from the event thread.
            assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length, "removed with the setting");
        } finally {
            GuiProgram.onEdt(() -> {
                // Runs even after a failure, since the show/hide step may have left the shared
                // window hidden.
                frame.bringToFront();
                return null;
            });
            trayer.destroy();
        }
    }

    /**
     * Matches the label exactly. The cast throws ClassCastException for an item that is not a
     * checkbox, and no match throws an AssertionError naming the label.
     */
    private static CheckboxMenuItem item(PopupMenu popup, String label) {
        for (int i = 0; i < popup.getItemCount(); i++) {
            if (label.equals(popup.getItem(i).getLabel())) {
                return (CheckboxMenuItem) popup.getItem(i);
            }
        }
        throw new AssertionError("no " + label + " in the tray menu");
    }

    /**
     * Returns Void so it can serve as an onEdt body; the action command is the item's label.
     */
    private static Void fire(MenuItem item) {
        item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
        return null;
    }

    /**
     * Picks the checkbox as a click does (state flipped, then the item event), twice: the program's state follows
     * it and then is back where it was.
     */
    private static void toggleTwice(CheckboxMenuItem item, BooleanSupplier state) throws Exception {
        boolean before = state.getAsBoolean();
        // The checkbox must agree with the program state before it is touched.
        assertEquals(before, item.getState(), item.getLabel() + " shows the state");
        // Two rounds: the first expects the opposite of the starting state, the second the
        // starting state again. For example, before = false expects true and then false, leaving
        // things as found.
        for (boolean expected : new boolean[]{!before, before}) {
            GuiProgram.onEdt(() -> {
                // The state is flipped first because dispatching an ItemEvent only notifies
                // listeners and does not change the checkbox; SELECTED or DESELECTED follows the
                // new state.
                item.setState(!item.getState());
                item.dispatchEvent(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(),
                    item.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
                return null;
            });
            assertTrue(GuiProgram.await(() -> state.getAsBoolean() == expected && item.getState() == expected),
                item.getLabel() + " turned " + expected);
        }
    }

    /**
     * The program in a JVM of its own, whose main window gets the close request a window manager sends.
     */
    @Test
    void closingTheWindowSavesItsBoundsAndExits() throws Exception {
        // Uses the same java binary and class path as this JVM, so ClosedProgram runs the same
        // code in a process that is free to exit.
        Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), ClosedProgram.class.getName()).redirectErrorStream(true).start();
        CompletableFuture<Path> config = new CompletableFuture<>();
        // Drains the child's output on its own thread while waitFor blocks. The first line
        // starting with "config " completes the future with the path after that 7-character
        // prefix; later completions are ignored.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(program.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("config ")) {
                        config.complete(Path.of(line.substring(7)));
                    }
                }
            } catch (Exception e) {
                config.completeExceptionally(e);
            }
        });
        // Daemon, so this reader cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        try {
            // A status of 0 tells an exit caused by the close apart from ClosedProgram's fallback
            // exit with 3.
            assertTrue(program.waitFor(120, TimeUnit.SECONDS), "the program exits");
            assertEquals(0, program.exitValue());
            String saved = Files.readString(config.get(10, TimeUnit.SECONDS));
            // The four ints after mainWindow must be the bounds the child set: x 30, y 40, width
            // 900, height 700. (?s) lets .* span lines, and the failure message shows at most the
            // first 400 characters.
            assertTrue(saved.matches("(?s).*<mainWindow>\\s*<int>30</int>\\s*<int>40</int>\\s*<int>900</int>\\s*<int>700</int>.*"),
                saved.substring(0, Math.min(saved.length(), 400)));
        } finally {
            // Kills the child if it is still running after a failed or timed-out wait; once the
            // child has exited, this has nothing to stop.
            program.destroyForcibly();
        }
    }

    /**
     * Entry point for the child JVM. It starts the GUI, prints the charles.config path that sits
     * beside the charles.data location, sets known bounds, then posts a window-closing event as a
     * window manager would. It then waits a minute and exits with 3 if the close did not end the
     * JVM, so the parent sees a nonzero status.
     */
    static final class ClosedProgram {
        public static void main(String[] args) throws Exception {
            CharlesFrame frame = GuiProgram.start();
            System.out.println("config " + Path.of(System.getProperty("charles.data")).resolveSibling("charles.config"));
            GuiProgram.onEdt(() -> {
                frame.setBounds(30, 40, 900, 700);
                return null;
            });
            // Pauses one second between setting the bounds and sending the close request.
            Thread.sleep(1000);
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            Thread.sleep(60000);
            System.exit(3);
        }
    }
}
