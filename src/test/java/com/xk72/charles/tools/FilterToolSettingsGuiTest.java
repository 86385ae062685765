/*
 * Opens the Block List and DNS Spoofing dialogs from the Tools menu with helpers shared from
 * SettingsAppliedGuiTest, fills them as a user would, presses OK, and then sends requests through
 * GuiProgram.proxy() to local servers to see the saved settings take effect. Each test first reads
 * the tool's configuration values and active flag and writes them back in finally, so later tests
 * start from the program's prior state. HeadlessProgram.get returns an array whose first element
 * is checked as the status text and second as the body.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.tools.DNSSpoofingTool.DNSSpoofingConfiguration;
import com.xk72.charles.tools.DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.settings.SettingsAppliedGuiTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Block List and DNS Spoofing menu items open their settings, and entries added there act on
 * requests through the proxy after OK.
 */
class FilterToolSettingsGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void blockListEntriesAddedInTheDialogBlock() throws Exception {
        // Locations, action and active flag are captured before the dialog changes them, for the
        // finally block.
        BlacklistTool tool = CharlesContext.getInstance().getTool(BlacklistTool.class);
        WhitelistConfiguration config = (WhitelistConfiguration) tool.getConfiguration();
        LocationPatternConfiguration locations = config.getLocations();
        int action = config.getAction();
        boolean active = tool.isActive();
        HttpServer one = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "one"));
        HttpServer two = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "two"));
        // This server is never added to the list, so it shows that unlisted locations still pass.
        HttpServer open = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "open"));
        try {
            // The menu text uses the single ellipsis character, so the label must match it
            // exactly, not three dots.
            JDialog dialog = open("Tools", "Block List\u2026");
            onEdt(() -> {
                button(dialog, "Enable Block List").setSelected(true);
                // Any combo box is accepted, so this relies on the action combo being the one the
                // helper finds first.
                showing(dialog, JComboBox.class, c -> true).setSelectedItem("Return 403 response");
                return null;
            });
            addLocation(dialog, "127.0.0.1", one.getAddress().getPort());
            addLocation(dialog, "127.0.0.1", two.getAddress().getPort());
            close(dialog, "OK");

            // Shows that OK applied the Enable checkbox, not just the entries.
            assertTrue(tool.isActive());
            assertEquals("403", HeadlessProgram.get("http://127.0.0.1:" + one.getAddress().getPort() + "/", GuiProgram.proxy())[0]);
            assertEquals("403", HeadlessProgram.get("http://127.0.0.1:" + two.getAddress().getPort() + "/", GuiProgram.proxy())[0]);
            // The unlisted server answers with its own body through the same proxy.
            assertEquals("open", HeadlessProgram.get("http://127.0.0.1:" + open.getAddress().getPort() + "/", GuiProgram.proxy())[1]);
        } finally {
            // Locations and action are restored before activate, so the tool comes back up with
            // its old settings.
            config.setLocations(locations);
            config.setAction(action);
            tool.activate(active);
            one.stop(0);
            two.stop(0);
            open.stop(0);
        }
    }

    /**
     * Two spoofs are saved and resolve; a third with no address is reported by its form and not added.
     */
    @Test
    void dnsSpoofsAddedInTheDialogResolve() throws Exception {
        DNSSpoofingTool tool = CharlesContext.getInstance().getTool(DNSSpoofingTool.class);
        DNSSpoofingConfiguration config = (DNSSpoofingConfiguration) tool.getConfiguration();
        // Its size is the baseline for the row count and the list is written back in finally.
        List<DNSSpoof> spoofs = config.getSpoofs();
        boolean active = tool.isActive();
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "spoofed"));
        int port = server.getAddress().getPort();
        try {
            JDialog dialog = open("Tools", "DNS Spoofing\u2026");
            onEdt(() -> {
                button(dialog, "Enable DNS Spoofing").setSelected(true);
                return null;
            });
            // The .invalid top-level name is reserved and never resolves through real DNS, so only
            // the spoof can make these names reach the server.
            addSpoof(dialog, "one.spoofed.invalid", "127.0.0.1");
            addSpoof(dialog, "two.spoofed.invalid", "127.0.0.1");

            // The Add button is fetched on the EDT and handed to openFrom, which returns the
            // editor dialog it opens.
            JDialog editor = openFrom(dialog, onEdt(() -> button(dialog, "Add")));
            onEdt(() -> {
                fields(editor, "Host name:").get(0).setText("three.spoofed.invalid");
                return null;
            });
            // With the address left empty, OK opens an error dialog instead of closing the editor.
            JDialog error = openFrom(editor, onEdt(() -> button(editor, "OK")));
            assertTrue(onEdt(() -> GuiProgram.texts(error)).contains("Address: Please enter"), "empty address reported");
            close(error, "OK");
            // The editor is cancelled after the error, so the third spoof never reaches the table.
            close(editor, "Cancel");
            // Two rows more than before, e.g. 3 saved spoofs give 5 rows; the failed third entry
            // adds none.
            assertEquals(spoofs.size() + 2, (int) onEdt(() -> showing(dialog, JTable.class, t -> true).getRowCount()));
            close(dialog, "OK");

            assertTrue(tool.isActive());
            assertEquals("spoofed", HeadlessProgram.get("http://one.spoofed.invalid:" + port + "/", GuiProgram.proxy())[1]);
            assertEquals("spoofed", HeadlessProgram.get("http://two.spoofed.invalid:" + port + "/", GuiProgram.proxy())[1]);
        } finally {
            config.setSpoofs(spoofs);
            tool.activate(active);
            server.stop(0);
        }
    }

    /**
     * Fills the first field under each label in a fresh editor opened by Add and closes it with
     * OK.
     */
    private static void addSpoof(JDialog dialog, String name, String address) throws Exception {
        JDialog editor = openFrom(dialog, onEdt(() -> button(dialog, "Add")));
        onEdt(() -> {
            fields(editor, "Host name:").get(0).setText(name);
            fields(editor, "Address:").get(0).setText(address);
            return null;
        });
        close(editor, "OK");
    }
}
