package com.xk72.charles.gui;

import com.proxy.charles.HeadlessProgram;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Starts the GUI program once per test JVM as the README does ({@code Main -config FILE}, under Xvfb), and gives
 * tests the main window to drive.
 */
final class GuiProgram {

    private static CharlesFrame frame;
    private static int proxyPort;

    private GuiProgram() {
    }

    static synchronized CharlesFrame start() throws Exception {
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

    static int proxyPort() {
        return proxyPort;
    }

    interface EdtCall<T> {
        T call() throws Exception;
    }

    static <T> T onEdt(EdtCall<T> call) throws Exception {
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

    static <T extends Component> List<T> find(Container root, Class<T> type) {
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
