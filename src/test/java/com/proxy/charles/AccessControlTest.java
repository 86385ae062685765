/*
 * Checks that the running headless proxy refuses a client whose address is outside the
 * access-control IP ranges, and serves it once that address is added and the list is refreshed.
 * The test finds a non-loopback IPv4 address of this machine and reaches the proxy through it, so
 * the connection does not arrive over loopback. It edits the live range list in place, and the
 * finally block puts the earlier ranges back and refreshes again so later tests meet the starting
 * list.
 */
package com.proxy.charles;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.lib.IPRange;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class AccessControlTest {

    /**
     * Shared by every test in the class and set once in start.
     */
    private static CharlesContext ctx;

    @BeforeAll
    static void start() throws Exception {
        ctx = HeadlessProgram.start();
    }

    /** A non-loopback IPv4 address of this machine, so a client can reach the proxy from outside loopback. */
    private static InetAddress outsideAddress() throws IOException {
        // Goes through the interfaces in the order the platform lists them, skipping any that is
        // down or loopback, and returns the first IPv4 address that is not loopback.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }
        // A null result makes the test skip itself through assumeTrue rather than fail.
        return null;
    }

    /** Sends a GET from the given address to the proxy and gives what came back (empty if the proxy hung up). */
    private static String getFrom(InetAddress address, String url) throws IOException {
        // Connects to the proxy port at the given address, which here is the machine's own outside
        // address rather than 127.0.0.1.
        try (Socket socket = new Socket(address, HeadlessProgram.proxyPort())) {
            // A proxy that neither answers nor hangs up raises a SocketTimeoutException after ten
            // seconds; it is not a SocketException, so it escapes the catch below and fails the
            // test.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            // The request line carries the full URL, as a request to a proxy does; Connection:
            // close lets readAllBytes end when the proxy closes the socket.
            out.write(("GET " + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            try {
                return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            } catch (java.net.SocketException e) {
                // A reset is treated like a close with no bytes, so both ways of refusing give the
                // same empty answer.
                return ""; // reset by the proxy
            }
        }
    }

    @Test
    void clientOutsideTheAccessListIsRefusedUntilAllowed() throws Exception {
        InetAddress address = outsideAddress();
        assumeTrue(address != null, "no non-loopback address on this machine");
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "allowed"));
        AccessControlConfiguration acl = ctx.getConfiguration().getAccessControlConfiguration();
        // The copy is taken before any change, because the list returned by getIpRanges is edited
        // in place below.
        List<IPRange> oldRanges = new ArrayList<>(acl.getIpRanges());
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/acl";
        try {
            // The machine's address is not yet in the ranges, so nothing is expected back.
            assertEquals("", getFrom(address, url), "refused client gets no answer");

            acl.getIpRanges().add(new IPRange(address.getHostAddress()));
            // Each edit of the range list is followed by refreshAccessControl, here and in the
            // finally block.
            ctx.getProxyManager().refreshAccessControl();
            String reply = getFrom(address, url);
            assertTrue(reply.startsWith("HTTP/1.1 200"), reply);
            assertTrue(reply.endsWith("allowed"), reply);
        } finally {
            // Clearing and refilling the same list object restores exactly the earlier ranges.
            acl.getIpRanges().clear();
            acl.getIpRanges().addAll(oldRanges);
            ctx.getProxyManager().refreshAccessControl();
            server.stop(0);
        }
    }
}
