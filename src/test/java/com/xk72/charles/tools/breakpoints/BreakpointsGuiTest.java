package com.xk72.charles.tools.breakpoints;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.net.Location;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BreakpointsGuiTest {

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
    void breakpointPausesTheRequestAndExecuteSendsTheEdit() throws Exception {
        Queue<String> seen = new ConcurrentLinkedQueue<>();
        HttpServer server = HeadlessProgram.server(exchange -> {
            seen.add(exchange.getRequestURI().getPath());
            HeadlessProgram.respond(200, "text/plain", "went on").handle(exchange);
        });
        BreakpointsTool tool = CharlesContext.getInstance().getTool(BreakpointsTool.class);
        BreakpointsTool$BreakpointsConfiguration configuration = (BreakpointsTool$BreakpointsConfiguration) tool.getConfiguration();
        BreakpointsTool$BreakpointsConfiguration$Breakpoint breakpoint = new BreakpointsTool$BreakpointsConfiguration$Breakpoint(
            new Location("http", "127.0.0.1", server.getAddress().getPort(), "/bp/*", null), null, true, false);
        try {
            configuration.getBreakpoints().add(breakpoint);
            onEdt(() -> {
                menuItem("Proxy", "Enable Breakpoints").doClick();
                return null;
            });
            assertTrue(tool.isActive(), "breakpoints on");

            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
            CompletableFuture<String[]> answer = CompletableFuture.supplyAsync(() -> {
                try {
                    return HeadlessProgram.get(base + "/bp/original", proxy);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });

            JTextField url = null;
            for (int i = 0; i < 100 && url == null; i++) {
                Thread.sleep(100);
                url = onEdt(() -> {
                    for (BreakpointsFrame breakpoints : find(frame.getContentPane(), BreakpointsFrame.class)) {
                        for (JTextField field : find(breakpoints, JTextField.class)) {
                            if (field.isShowing() && field.getText().endsWith("/bp/original")) {
                                return field;
                            }
                        }
                    }
                    return null;
                });
            }
            assertNotNull(url, "the paused request's URL in the Breakpoints window");
            assertTrue(seen.isEmpty(), "the request waits at the breakpoint");
            JTextField urlField = url;
            onEdt(() -> {
                urlField.setText(base + "/bp/edited");
                for (BreakpointsFrame breakpoints : find(frame.getContentPane(), BreakpointsFrame.class)) {
                    for (AbstractButton button : find(breakpoints, AbstractButton.class)) {
                        if ("Execute".equals(button.getText()) && button.isShowing()) {
                            button.doClick();
                        }
                    }
                }
                return null;
            });

            String[] response = answer.get(10, TimeUnit.SECONDS);
            assertEquals("200", response[0]);
            assertEquals(List.of("/bp/edited"), new ArrayList<>(seen), "the server saw the edited request");
        } finally {
            onEdt(() -> {
                if (tool.isActive()) {
                    menuItem("Proxy", "Disable Breakpoints").doClick();
                }
                return null;
            });
            configuration.getBreakpoints().remove(breakpoint);
            tool.update();
            CharlesContext.getInstance().saveConfig();
            server.stop(0);
        }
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
