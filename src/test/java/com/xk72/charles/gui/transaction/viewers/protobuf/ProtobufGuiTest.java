/*
 * Drives the running GUI end to end for protobuf bodies: a one-message proto3 schema is built in
 * memory, written to a temporary descriptor-set file and registered through the Protobuf Settings
 * dialog. A local HTTP server stores each request body by path in `seen` and answers with a Person
 * whose name and age depend on whether the path ends in "left". Each test sends through the
 * program's proxy and waits for the recorded transaction. It then checks the Response viewer,
 * edits and resends the body in Compose, or opens Compare on two responses. The descriptor, server
 * and registry entry are static, set up once in start and removed in stop.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.settings.SettingsAppliedGuiTest;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.transaction.diff.DiffViewPanel;
import com.xk72.charles.gui.transaction.editors.RequestEditorsGuiTest;
import com.xk72.charles.model.Transaction;
import com.xk72.protobuf.DescriptorInfo;

import java.awt.Component;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.find;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Protobuf bodies decoded with a descriptor set registered in the Protobuf Settings, edited in Compose and compared.
 */
class ProtobufGuiTest {

    /**
     * Sent as the request content type and returned on every response; the messageType parameter
     * carries the full name, package then message, of the schema built in start.
     */
    private static final String TYPE = "application/x-protobuf; messageType=r2test.Person";

    /**
     * Person descriptor built in start, used both to encode bodies in person and to parse what the
     * server received.
     */
    private static Descriptor person;
    private static HttpServer server;
    private static String base;
    /** The body the server got last, per path */
    private static final Map<String, byte[]> seen = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // The GUI has to be running before register can open the settings dialog.
        GuiProgram.start();
        // Package r2test, message Person with string field 1 personName and int32 field 2
        // personAge.
        FileDescriptorProto file = FileDescriptorProto.newBuilder().setName("r2test/person.proto").setPackage("r2test").setSyntax("proto3")
            .addMessageType(DescriptorProto.newBuilder().setName("Person")
                .addField(FieldDescriptorProto.newBuilder().setName("personName").setNumber(1).setType(FieldDescriptorProto.Type.TYPE_STRING))
                .addField(FieldDescriptorProto.newBuilder().setName("personAge").setNumber(2).setType(FieldDescriptorProto.Type.TYPE_INT32)))
            .build();
        // The schema imports nothing, so no dependency descriptors are passed.
        person = FileDescriptor.buildFrom(file, new FileDescriptor[0]).findMessageTypeByName("Person");
        // register looks for this file name in the dialog, and stop removes registry entries by
        // it.
        File desc = Files.createTempDirectory("protobuf").resolve("r2person.desc").toFile();
        Files.write(desc.toPath(), FileDescriptorSet.newBuilder().addFile(file).build().toByteArray());
        // Registered before any request is sent, so every recorded response can be decoded with
        // it.
        register(desc);

        // The body is stored before answering, so once the client has its response, `seen` already
        // holds that request. Paths ending in "left" get leftName/41; any other path gets
        // rightName/42.
        server = HeadlessProgram.server(exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            seen.put(path, body);
            byte[] answer = person(path.endsWith("left") ? "leftName" : "rightName", path.endsWith("left") ? 41 : 42);
            exchange.getResponseHeaders().set("Content-Type", TYPE);
            // The content length is exactly the encoded answer's length.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() throws Exception {
        // Null if start failed before the server was created.
        if (server != null) {
            server.stop(0);
        }
        // the registry is shared by the program: take the set out again
        for (DescriptorInfo info : AbstractProtocolBuffersViewer.getRegistry().getDescriptors().getDescriptors()) {
            // Entries are matched by file name only, so every registered set named r2person.desc
            // is removed.
            if (info.name.equals("r2person.desc")) {
                AbstractProtocolBuffersViewer.getRegistry().removeDescriptor(info);
            }
        }
    }

    @Test
    void registeredDescriptorNamesTheFields() throws Exception {
        // A GET with no body; the path does not end in "left", so the response is rightName/42.
        send("/protobuf/named", null);
        // Waiting for the response header means the response has been recorded, not just the
        // request.
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/protobuf/named".equals(t.getPath()) && t.getResponseHeader() != null);
        GuiProgram.selectInSession(recorded);
        Component tab = GuiProgram.pick("Response", "Protobuf");
        GuiProgram.assertShows(tab, "personName", "rightName", "personAge", "42");
    }

    @Test
    void editedBodyReEncoded() throws Exception {
        // The request body is Person beforeEdit/7, and the answer is again rightName/42.
        send("/protobuf/edit", person("beforeEdit", 7));
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/protobuf/edit".equals(t.getPath()) && t.getResponseHeader() != null);
        GuiProgram.selectInSession(recorded);
        onEdt(() -> {
            GuiProgram.menuItem("Tools", "Compose").doClick();
            return null;
        });
        JSplitPane editor = RequestEditorsGuiTest.composeEditor("/protobuf/edit");
        JTreeTable fields = RequestEditorsGuiTest.shown(editor, true, "Protobuf", JTreeTable.class);
        GuiProgram.assertShows(fields, "beforeEdit");
        // Finds the first row whose column 2 shows beforeEdit, or -1 if there is none.
        int row = onEdt(() -> {
            for (int r = 0; r < fields.getRowCount(); r++) {
                if ("beforeEdit".equals(String.valueOf(fields.getValueAt(r, 2)))) {
                    return r;
                }
            }
            return -1;
        });
        assertTrue(row >= 0, "a row for the name");
        // Only the name changes, so the re-encoded body must still carry age 7.
        RequestEditorsGuiTest.editCell(fields, row, 2, "afterEdit");
        // Cleared before executing, so the poll below can only see the body of the composed
        // request, not the earlier send.
        seen.remove("/protobuf/edit");
        RequestEditorsGuiTest.execute(editor);
        // Polls at most 100 times at 100 ms, about 10 seconds.
        for (int i = 0; i < 100 && !seen.containsKey("/protobuf/edit"); i++) {
            Thread.sleep(100);
        }
        assertNotNull(seen.get("/protobuf/edit"), "the server got the composed request");
        // Parsing with the same descriptor throws if the resent bytes are not a valid Person.
        DynamicMessage got = DynamicMessage.parseFrom(person, seen.get("/protobuf/edit"));
        assertEquals("afterEdit", got.getField(person.findFieldByName("personName")));
        assertEquals(7, got.getField(person.findFieldByName("personAge")));
    }

    @Test
    void comparedResponsesShowTheDifferingField() throws Exception {
        // The left path gets leftName/41 and the right path rightName/42, so the name and age
        // fields differ.
        send("/protobuf/left", null);
        send("/protobuf/right", null);
        Transaction left = HeadlessProgram.awaitTransaction(t -> "/protobuf/left".equals(t.getPath()) && t.getResponseHeader() != null);
        Transaction right = HeadlessProgram.awaitTransaction(t -> "/protobuf/right".equals(t.getPath()) && t.getResponseHeader() != null);
        assertNotNull(left, "left recorded");
        assertNotNull(right, "right recorded");
        compare(left, right);
        try {
            List<DiffJTreeTable> sides = null;
            // Up to 50 rounds of 100 ms; each round selects the Response and Protobuf tabs again,
            // because the compare view may not be built yet.
            for (int i = 0; i < 50 && (sides == null || sides.size() != 2); i++) {
                Thread.sleep(100);
                sides = onEdt(() -> {
                    // Null means the compare view is not there yet, so the loop tries again.
                    if (!(GuiProgram.session().getCurrentViewPanel() instanceof DiffViewPanel)) {
                        return null;
                    }
                    JTabbedPane top = (JTabbedPane) GuiProgram.session().getCurrentViewPanel().getComponent();
                    top.setSelectedIndex(top.indexOfTab("Response"));
                    JTabbedPane viewers = GuiProgram.viewerTabs("Response");
                    if (viewers == null || viewers.indexOfTab("Protobuf") < 0) {
                        return null;
                    }
                    viewers.setSelectedIndex(viewers.indexOfTab("Protobuf"));
                    List<DiffJTreeTable> showing = new ArrayList<>();
                    // Only tables that are showing are kept, so tables in hidden tabs are not
                    // counted among the two sides.
                    for (DiffJTreeTable table : find(viewers, DiffJTreeTable.class)) {
                        if (table.isShowing()) {
                            showing.add(table);
                        }
                    }
                    return showing;
                });
            }
            assertNotNull(sides, "the protobuf compare view shown: " + GuiProgram.tabTitles("Response"));
            assertEquals(2, sides.size(), "two sides");
            // Assumes find returns the left side before the right side.
            GuiProgram.assertShows(sides.get(0), "personName", "leftName", "41");
            GuiProgram.assertShows(sides.get(1), "personName", "rightName", "42");
        } finally {
            // Puts back a single-transaction selection whether or not the checks passed.
            onEdt(() -> GuiProgram.session().select(left));
        }
    }

    // helpers

    private static byte[] person(String name, int age) {
        // Encodes a Person with the given name and age; for example, person("beforeEdit", 7) gives
        // the body sent by editedBodyReEncoded.
        return DynamicMessage.newBuilder(person).setField(person.findFieldByName("personName"), name)
            .setField(person.findFieldByName("personAge"), age).build().toByteArray();
    }

    /**
     * Adds the descriptor set in View > Protobuf Settings as the user does: Add, pick the file, OK.
     */
    private static void register(File desc) throws Exception {
        // The menu label ends in an ellipsis character.
        JDialog dialog = SettingsAppliedGuiTest.open("View", "Protobuf Settings\u2026");
        // The Add button is looked up on the event thread; chooseFile then picks the file through
        // it.
        SettingsAppliedGuiTest.chooseFile(dialog, onEdt(() -> SettingsAppliedGuiTest.button(dialog, "Add")), desc);
        // Checks that the set is listed before the dialog is confirmed.
        GuiProgram.assertShows(dialog, "r2person.desc");
        SettingsAppliedGuiTest.close(dialog, "OK");
    }

    /**
     * Sends a POST with the protobuf body (a GET when null) through the program.
     */
    private static void send(String path, byte[] body) throws Exception {
        // Connecting through the program's proxy is what gets the exchange recorded.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection(GuiProgram.proxy());
        if (body != null) {
            // Writing output makes HttpURLConnection send a POST; with no body it stays a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", TYPE);
            connection.getOutputStream().write(body);
        }
        // getResponseCode sends the request, and the test fails on any status but 200.
        assertEquals(200, connection.getResponseCode());
        // Reads the response to its end.
        connection.getInputStream().readAllBytes();
    }

    /**
     * Selects both transactions and picks Compare from the selection's context menu, as the user would.
     */
    private static void compare(Transaction left, Transaction right) throws Exception {
        // Null when the context menu for the two transactions has no Compare item.
        JMenuItem compare = GuiProgram.contextItem("Compare", left, right);
        assertNotNull(compare, "a Compare item in the context menu");
        onEdt(() -> {
            compare.doClick();
            // Clears the menu selection path so the popup does not stay open after the click.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
    }
}
