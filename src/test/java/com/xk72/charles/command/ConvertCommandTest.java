package com.xk72.charles.command;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * convert IN... OUT, run as Main runs it: the command gets the context, then execute(). The input is a session the
 * program recorded through its proxy and saved with its own writer.
 */
class ConvertCommandTest {

    private static final String PATH = "/convert/recorded";
    private static final String BODY = "converted body";

    private static CharlesContext context;
    private static HttpServer server;
    private static Path dir;
    private static File recorded;
    private static int clientPort;

    @BeforeAll
    static void recordSession() throws Exception {
        context = HeadlessProgram.start();
        dir = Files.createTempDirectory("convert");
        server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", BODY));
        String[] reply = HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?q=1", HeadlessProgram.httpProxy());
        assertEquals("200", reply[0]);
        Transaction tx = HeadlessProgram.awaitTransaction(t -> PATH.equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE);
        assertNotNull(tx);
        clientPort = tx.getClientPort();
        assertTrue(clientPort > 0);
        recorded = dir.resolve("recorded.chls").toFile();
        assertTrue(context.getFileManager().saveSession(context.getProxyManager().getSession(), recorded));
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static int convert(String... args) throws Exception {
        ConvertCommand command = new ConvertCommand(args);
        command.setContext(context);
        return command.execute();
    }

    /** Converts the recorded session to the given file name and reads the result back with the program's reader. */
    private static Transaction convertAndRead(String name) throws Exception {
        File out = dir.resolve(name).toFile();
        assertEquals(0, convert(recorded.getPath(), out.getPath()));
        return find(context.getFileManager().loadSession(out), PATH);
    }

    private static Transaction find(Session session, String path) {
        assertNotNull(session);
        for (Transaction transaction : HeadlessProgram.transactions(session)) {
            if (path.equals(transaction.getPath())) {
                return transaction;
            }
        }
        fail("no transaction for " + path + " in " + HeadlessProgram.transactions(session));
        return null;
    }

    private static void assertRecorded(Transaction tx, String name) {
        assertEquals("GET", tx.getMethod(), name);
        assertEquals("127.0.0.1", tx.getHost(), name);
        assertEquals(server.getAddress().getPort(), tx.getPort(), name);
        assertEquals(200, tx.getResponseStatus(), name);
        assertEquals(BODY, tx.getDecodedResponseBodyAsString(), name);
    }

    /** Native, XML, JSON, HAR and HTTP trace files read back as the recorded transaction. */
    @Test
    void eachFormatReadsBackTheRecordedTransaction() throws Exception {
        for (String name : new String[]{"copy.chls", "session.chlsx", "session.chlsj"}) {
            Transaction tx = convertAndRead(name);
            assertRecorded(tx, name);
            assertEquals(clientPort, tx.getClientPort(), name);
        }
        for (String name : new String[]{"session.xml", "session.har", "session.trace"}) {
            assertRecorded(convertAndRead(name), name);
        }
    }

    @Test
    void csv() throws Exception {
        File out = dir.resolve("session.csv").toFile();
        assertEquals(0, convert(recorded.getPath(), out.getPath()));
        String csv = Files.readString(out.toPath());
        assertTrue(csv.lines().anyMatch(line -> line.contains(PATH) && line.contains("200")), csv);
    }

    @Test
    void sazAndPcapInputsAreMerged() throws Exception {
        File saz = writeSaz("fiddler.saz", "/saz/page", "ClientBeginRequest=\"2024-01-02T03:04:05.0000000+00:00\""
            + " ClientDoneResponse=\"2024-01-02T03:04:06.0000000+00:00\"");
        File pcap = dir.resolve("capture.pcap").toFile();
        writePcap(pcap, "GET /pcap/page HTTP/1.1\r\nHost: 10.0.0.2\r\n\r\n",
            "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 10\r\nConnection: close\r\n\r\nfrom pcap!");

        File out = dir.resolve("merged.chls").toFile();
        assertEquals(0, convert(saz.getPath(), pcap.getPath(), out.getPath()));
        Session merged = context.getFileManager().loadSession(out);
        Transaction fromSaz = find(merged, "/saz/page");
        assertEquals("example.test", fromSaz.getHost());
        assertEquals(200, fromSaz.getResponseStatus());
        assertEquals("from saz!", fromSaz.getDecodedResponseBodyAsString());
        assertNotNull(fromSaz.getStartTime());
        Transaction fromPcap = find(merged, "/pcap/page");
        assertEquals("10.0.0.2", fromPcap.getHost());
        assertEquals(200, fromPcap.getResponseStatus());
        assertEquals("from pcap!", fromPcap.getDecodedResponseBodyAsString());
    }

    /** A session whose metadata holds only ClientBeginRequest never finished: it converts in that state. */
    @Test
    void unfinishedSazSessionConverts() throws Exception {
        File saz = writeSaz("begun.saz", "/saz/begun", "ClientBeginRequest=\"2024-01-02T03:04:05.0000000+00:00\"");
        File out = dir.resolve("begun.chlsj").toFile();
        assertEquals(0, convert(saz.getPath(), out.getPath()));
        Transaction begun = find(context.getFileManager().loadSession(out), "/saz/begun");
        assertEquals(ProxyEventStatus.RECEIVING_REQUEST_BODY, begun.getStatus());
        assertNotNull(begun.getRequestBeginTime());
        assertNull(begun.getEndTime());
    }

    /** A request sent as garbage is recorded as a failed transaction with no first line; XML writes it too. */
    @Test
    void garbageRequestConvertsToXml() throws Exception {
        HeadlessProgram.raw("GARBAGE\u0001 nonsense\r\n\r\n");
        assertNotNull(HeadlessProgram.awaitTransaction(t -> t.getStatus() == ProxyEventStatus.EXCEPTION && t.getMethod() == null));
        File garbage = dir.resolve("garbage.chls").toFile();
        assertTrue(context.getFileManager().saveSession(context.getProxyManager().getSession(), garbage));
        File out = dir.resolve("garbage.chlsx").toFile();
        assertEquals(0, convert(garbage.getPath(), out.getPath()));
        assertTrue(HeadlessProgram.transactions(context.getFileManager().loadSession(out)).stream()
            .anyMatch(t -> t.getStatus() == ProxyEventStatus.EXCEPTION && t.getMethod() == null), "failed transaction read back");
    }

    /**
     * A JSON session edited by hand: a request that failed with no end time, and a response body object with neither
     * text nor encoding, reads and writes again.
     */
    @Test
    void jsonSessionWithAnEmptyBodyAndNoEndTimeConverts() throws Exception {
        File json = dir.resolve("edited.chlsj").toFile();
        assertEquals(0, convert(recorded.getPath(), json.getPath()));
        JsonArray session = JsonParser.parseString(Files.readString(json.toPath())).getAsJsonArray();
        for (JsonElement element : session) {
            JsonObject tx = element.getAsJsonObject();
            tx.addProperty("status", "EXCEPTION");
            for (String time : new String[]{"requestComplete", "responseBegin", "end"}) {
                tx.getAsJsonObject("times").remove(time);
            }
            tx.getAsJsonObject("response").add("body", new JsonObject());
        }
        Files.writeString(json.toPath(), session.toString());
        File out = dir.resolve("edited-again.chlsj").toFile();
        assertEquals(0, convert(json.getPath(), out.getPath()));
        Transaction tx = find(context.getFileManager().loadSession(out), PATH);
        assertEquals(ProxyEventStatus.EXCEPTION, tx.getStatus());
        assertNull(tx.getResponseBody());
    }

    /** A HAR file part with no value, as browsers write it, and a capture whose Host is an IPv6 address with a port. */
    @Test
    void filesOfOtherToolsConvert() throws Exception {
        File har = dir.resolve("upload.har").toFile();
        Files.writeString(har.toPath(), "{\"log\":{\"entries\":[{\"startedDateTime\":\"2024-01-02T03:04:05.000Z\",\"request\":{"
            + "\"method\":\"POST\",\"url\":\"http://example.test/har/upload\",\"httpVersion\":\"HTTP/1.1\",\"headers\":[{\"name\":"
            + "\"Content-Type\",\"value\":\"multipart/form-data; boundary=b\"}],\"postData\":{\"mimeType\":\"multipart/form-data; boundary=b\","
            + "\"params\":[{\"name\":\"f\",\"fileName\":\"a.bin\",\"contentType\":\"application/octet-stream\"}]}},"
            + "\"response\":{\"status\":200,\"httpVersion\":\"HTTP/1.1\",\"headers\":[],\"content\":{\"size\":0,\"mimeType\":\"text/plain\"}}}]}}");
        File pcap = dir.resolve("ipv6.pcap").toFile();
        writePcap(pcap, "GET /pcap/ipv6 HTTP/1.1\r\nHost: [::1]:8080\r\n\r\n",
            "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok");
        File out = dir.resolve("others.chls").toFile();
        assertEquals(0, convert(har.getPath(), pcap.getPath(), out.getPath()));
        Session session = context.getFileManager().loadSession(out);
        assertTrue(new String(find(session, "/har/upload").getRequestBody(), StandardCharsets.ISO_8859_1).contains("filename=\"a.bin\""));
        assertEquals(8080, find(session, "/pcap/ipv6").getPort());
    }

    @Test
    void badArgumentsFail() throws Exception {
        assertEquals(1, convert(recorded.getPath()));
        assertEquals(1, convert(dir.resolve("missing.chls").toString(), dir.resolve("out.har").toString()));
        File saz = dir.resolve("out.saz").toFile();
        assertEquals(1, convert(recorded.getPath(), saz.getPath()));
        assertFalse(saz.exists());
    }

    /** A Fiddler archive of one session: the request for path, a 200 response, and metadata with these SessionTimers attributes. */
    private static File writeSaz(String name, String path, String timers) throws IOException {
        File saz = dir.resolve(name).toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(saz))) {
            zip.putNextEntry(new ZipEntry("raw/1_c.txt"));
            zip.write(("GET http://example.test" + path + " HTTP/1.1\r\nHost: example.test\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            zip.putNextEntry(new ZipEntry("raw/1_s.txt"));
            zip.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 9\r\n\r\nfrom saz!".getBytes(StandardCharsets.ISO_8859_1));
            zip.putNextEntry(new ZipEntry("raw/1_m.xml"));
            zip.write(("<?xml version=\"1.0\"?><Session><SessionTimers " + timers + "/></Session>").getBytes(StandardCharsets.UTF_8));
        }
        return saz;
    }

    /** A capture of one TCP connection, 10.0.0.1:40000 to 10.0.0.2:80: both SYNs, then the request and the response. */
    private static void writePcap(File file, String request, String response) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(0xA1B2C3D4);
            out.writeShort(2);
            out.writeShort(4);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(65535);
            out.writeInt(1); // Ethernet
            writeTcp(out, 1, true, 1000, new byte[0]);
            writeTcp(out, 2, false, 5000, new byte[0]);
            writeTcp(out, 3, true, 1001, request.getBytes(StandardCharsets.ISO_8859_1));
            writeTcp(out, 4, false, 5001, response.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static void writeTcp(DataOutputStream out, int second, boolean outbound, int sequence, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frame);
        f.write(new byte[12]); // MAC addresses
        f.writeShort(0x0800);
        byte[] client = {10, 0, 0, 1};
        byte[] host = {10, 0, 0, 2};
        f.writeByte(0x45);
        f.writeByte(0);
        f.writeShort(20 + 20 + payload.length);
        f.writeShort(0);
        f.writeShort(0x4000); // don't fragment, offset 0
        f.writeByte(64);
        f.writeByte(6); // TCP
        f.writeShort(0);
        f.write(outbound ? client : host);
        f.write(outbound ? host : client);
        f.writeShort(outbound ? 40000 : 80);
        f.writeShort(outbound ? 80 : 40000);
        f.writeInt(sequence);
        f.writeInt(0);
        f.writeByte(5 << 4);
        f.writeByte(payload.length == 0 ? 0x02 : 0x18); // SYN, or PSH+ACK
        f.writeShort(65535);
        f.writeShort(0);
        f.writeShort(0);
        f.write(payload);
        byte[] bytes = frame.toByteArray();
        out.writeInt(1700000000 + second);
        out.writeInt(0);
        out.writeInt(bytes.length);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
