package com.xk72.charles.gui;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.session.SessionFrame;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MainWindowGuiTest {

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
        assertEquals(List.of("File", "Edit", "View", "Proxy", "Tools", "Window", "Help"), menus);
        assertFalse(GuiProgram.find(frame.getContentPane(), JToolBar.class).isEmpty(), "toolbar");
        assertFalse(GuiProgram.find(frame.getContentPane(), StatusPanelLabel.class).isEmpty(), "status bar");
    }

    @Test
    void recordedRequestAppearsInTheStructureView() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "shown"));
        try {
            String host = "127.0.0.1:" + server.getAddress().getPort();
            HeadlessProgram.get("http://" + host + "/gui/page", GuiProgram.proxy());
            boolean shown = false;
            for (int i = 0; i < 100 && !shown; i++) {
                Thread.sleep(100);
                shown = GuiProgram.onEdt(() -> {
                    SessionFrame session = GuiProgram.find(frame.getContentPane(), SessionFrame.class).get(0);
                    for (JTree tree : GuiProgram.find(session, JTree.class)) {
                        TreeModel model = tree.getModel();
                        for (int c = 0; c < model.getChildCount(model.getRoot()); c++) {
                            if (String.valueOf(model.getChild(model.getRoot(), c)).contains(host)) {
                                return true;
                            }
                        }
                    }
                    return false;
                });
            }
            assertTrue(shown, "host node in the structure tree");
        } finally {
            server.stop(0);
        }
    }
}
