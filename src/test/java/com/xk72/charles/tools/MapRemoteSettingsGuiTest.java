/*
 * Drives the Map Remote dialog from the Tools menu with the SettingsAppliedGuiTest helpers. A
 * mapping from one local server's host and port to another's is added in the editor and saved with
 * OK, and a proxied request then gets the second server's body. After the dialog removes the last
 * table row, the first server answers again. The mapping list is copied and the active flag saved
 * up front, and both are written back in finally.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.GuiProgram;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.settings.SettingsAppliedGuiTest.*;
import static org.junit.jupiter.api.Assertions.*;

class MapRemoteSettingsGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    /**
     * A mapping added in the Map Remote settings' form panel sends the request to the other server; once removed
     * in the dialog, requests go to the first server again.
     */
    @Test
    void mappingAddedInTheDialogMapsTheRequest() throws Exception {
        MapTool tool = CharlesContext.getInstance().getTool(MapTool.class);
        MapTool$MapConfiguration config = (MapTool$MapConfiguration) tool.getConfiguration();
        // Copied into a new list, so the baseline size and the restored list stay fixed as the
        // configuration's list changes.
        List<MapTool$MapConfiguration$MapMapping> mappings = new ArrayList<>(config.getMappings());
        boolean active = tool.isActive();
        HttpServer from = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "original"));
        HttpServer to = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "mapped"));
        String url = "http://127.0.0.1:" + from.getAddress().getPort() + "/map-remote";
        try {
            JDialog dialog = open("Tools", "Map Remote\u2026");
            onEdt(() -> {
                button(dialog, "Enable Map Remote").setSelected(true);
                return null;
            });
            JDialog editor = openFrom(dialog, onEdt(() -> button(dialog, "Add")));
            onEdt(() -> {
                // "Host:" and "Port:" each appear twice in the editor; index 0 takes the source
                // server and index 1 the destination.
                fields(editor, "Host:").get(0).setText("127.0.0.1");
                fields(editor, "Port:").get(0).setText(String.valueOf(from.getAddress().getPort()));
                fields(editor, "Host:").get(1).setText("127.0.0.1");
                fields(editor, "Port:").get(1).setText(String.valueOf(to.getAddress().getPort()));
                return null;
            });
            close(editor, "OK");
            close(dialog, "OK");
            assertTrue(tool.isActive());
            // Exactly one mapping was added by the dialog.
            assertEquals(mappings.size() + 1, config.getMappings().size());
            assertEquals("mapped", HeadlessProgram.get(url, GuiProgram.proxy())[1]);

            JDialog again = open("Tools", "Map Remote\u2026");
            onEdt(() -> {
                // Waits for the table holding the added row; the new mapping is taken to be the
                // last row.
                JTable table = showing(again, JTable.class, t -> t.getRowCount() == mappings.size() + 1);
                table.setRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
                button(again, "Remove").doClick();
                return null;
            });
            close(again, "OK");
            assertEquals(mappings.size(), config.getMappings().size());
            // With the row removed, the same URL reaches the first server again.
            assertEquals("original", HeadlessProgram.get(url, GuiProgram.proxy())[1]);
        } finally {
            config.setMappings(mappings);
            tool.activate(active);
            from.stop(0);
            to.stop(0);
        }
    }
}
