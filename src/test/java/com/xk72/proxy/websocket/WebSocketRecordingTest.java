/*
 * Drives a WebSocket session through the program's HTTP proxy port to an in-process echo server
 * and checks the frames recorded in the session. The client writes a raw upgrade request in proxy
 * form and sends masked frames. It reads the server's unmasked frames with a small codec that
 * handles only 7-bit lengths (payloads under 126 bytes) and treats every frame as final. The echo
 * server computes the Sec-WebSocket-Accept value from the client's key. It echoes data frames and
 * then ends after answering a close.
 */
package com.xk72.proxy.websocket;

import com.proxy.charles.HeadlessProgram;
import com.xk72.charles.model.Transaction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class WebSocketRecordingTest {

    /**
     * The fixed value that RFC 6455 appends to the client's key before SHA-1 hashing and Base64
     * encoding produce Sec-WebSocket-Accept.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    @BeforeAll
    static void start() throws Exception {
        HeadlessProgram.start();
    }

    /** The frames show in the session, and a server's close with a one-byte payload shows as that byte. */
    @Test
    void webSocketFramesAreRecorded() throws Exception {
        try (ServerSocket server = echoServer()) {
            int port = server.getLocalPort();
            try (Socket socket = new Socket("127.0.0.1", HeadlessProgram.proxyPort())) {
                socket.setSoTimeout(10000);
                OutputStream out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                String head = handshake(out, in, port, "/chat");
                assertTrue(head.startsWith("HTTP/1.1 101"), head);
                // The key sent by handshake is the RFC 6455 sample key, and this string is its
                // accept value, so the assertion shows the echo server's handshake reply reached
                // the client through the proxy.
                assertTrue(head.contains("s3pPLMBiTxaQ9kYGzzhZRbK+xOo="), head);

                // Opcode 1 is a text frame, and it is masked because frames a client sends must be
                // masked.
                writeFrame(out, 1, "hello frames".getBytes(StandardCharsets.UTF_8), true);
                assertEquals("hello frames", new String(readFrame(in), StandardCharsets.UTF_8));
                // Opcode 8 is a close frame. Its two bytes are status 1000 (0x03e8), but the echo
                // answers with only the first byte, 0x03.
                writeFrame(out, 8, new byte[]{0x03, (byte) 0xe8}, true);
                // Reading the server's close before the socket closes lets the proxy see all four
                // frames.
                readFrame(in);
            }

            // Four messages are expected: the client text, the server echo, the client close and
            // the server close.
            Transaction tx = HeadlessProgram.awaitTransaction(t -> "/chat".equals(t.getPath()) && t.getWebSocketMessages().size() >= 4);
            assertNotNull(tx, "websocket recorded with its messages");
            List<WebSocketMessage> messages = tx.getWebSocketMessages();
            assertEquals(WebSocketMessage.Source.CLIENT, messages.get(0).getSource());
            assertEquals(WebSocketMessage.Type.TEXT, messages.get(0).getType());
            assertEquals("hello frames", messages.get(0).getStringContent());
            assertEquals(WebSocketMessage.Source.SERVER, messages.get(1).getSource());
            assertEquals("hello frames", messages.get(1).getStringContent());
            assertEquals(WebSocketMessage.Type.CLOSE, messages.get(2).getType());
            // The server's close is found by source and type rather than by index, since only the
            // first three positions are asserted.
            WebSocketMessage serverClose = messages.stream()
                .filter(m -> m.getSource() == WebSocketMessage.Source.SERVER && m.getType() == WebSocketMessage.Type.CLOSE).findFirst().orElseThrow();
            // The one-byte close payload 0x03 is recorded with the string content "03".
            assertEquals("03", serverClose.getStringContent());
        }
    }

    // a WebSocket echo server and client, also used by the session window's WebSocket viewer test

    /**
     * A server on 127.0.0.1 whose thread accepts one WebSocket connection and echoes it.
     */
    public static ServerSocket echoServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(() -> echo(server), "websocket echo");
        // A daemon thread does not keep the JVM running if no client ever connects and accept
        // blocks forever.
        echo.setDaemon(true);
        echo.start();
        return server;
    }

    /**
     * Sends the upgrade request for the path on the server's port and gives the head of the answer.
     */
    public static String handshake(OutputStream out, InputStream in, int port, String path) throws IOException {
        // The request line carries the absolute URL because it goes to the proxy, while Host names
        // the echo server behind it.
        out.write(("GET http://127.0.0.1:" + port + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return HeadlessProgram.readHead(in);
    }

    /**
     * Accepts one WebSocket handshake and echoes each data frame until a close, which it answers with the first byte
     * of the close's payload.
     */
    private static void echo(ServerSocket server) {
        try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String head = HeadlessProgram.readHead(in);
            // The header name is matched in lowercase, and 18 is the length of
            // "sec-websocket-key:", so the substring leaves only the key.
            String key = head.lines().filter(l -> l.toLowerCase().startsWith("sec-websocket-key:")).findFirst().orElseThrow().substring(18).trim();
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            while (true) {
                int[] opcode = new int[1];
                byte[] payload = readFrame(in, opcode);
                // Server frames go out unmasked. A close is answered with the first byte of its
                // payload, and Arrays.copyOf pads with zero, so an empty close payload is echoed
                // as the single byte 0x00.
                writeFrame(out, opcode[0], opcode[0] == 8 ? Arrays.copyOf(payload, 1) : payload, false);
                if (opcode[0] == 8) {
                    return;
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    /**
     * Sets the FIN bit so each frame is final, and writes the length in the 7-bit field, so
     * payloads must be under 126 bytes. When mask is true the fixed key follows the length byte.
     */
    public static void writeFrame(OutputStream out, int opcode, byte[] payload, boolean mask) throws IOException {
        out.write(0x80 | opcode);
        out.write((mask ? 0x80 : 0) | payload.length);
        byte[] key = {0x11, 0x22, 0x33, 0x44};
        if (mask) {
            out.write(key);
        }
        for (int i = 0; i < payload.length; i++) {
            // Each byte is XORed with key[i % 4]; for example, 'h' (0x68) at index 0 goes out as
            // 0x68 ^ 0x11 = 0x79.
            out.write(mask ? payload[i] ^ key[i % 4] : payload[i]);
        }
        out.flush();
    }

    /**
     * Reads one frame of under 126 bytes and gives its payload, unmasked.
     */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        return readFrame(in, new int[1]);
    }

    private static byte[] readFrame(DataInputStream in, int[] opcode) throws IOException {
        // Only the low four bits are kept as the opcode, so the FIN and reserved bits are dropped.
        opcode[0] = in.readUnsignedByte() & 0x0f;
        int second = in.readUnsignedByte();
        byte[] key = new byte[4];
        if ((second & 0x80) != 0) {
            in.readFully(key);
        }
        // The length comes from the low seven bits, so the extended lengths that 126 and 127
        // signal are not read.
        byte[] payload = new byte[second & 0x7f];
        in.readFully(payload);
        for (int i = 0; i < payload.length; i++) {
            payload[i] ^= key[i % 4];
        }
        return payload;
    }
}
