/*
 * Checks the program's bandwidth throttling by timing downloads through its HTTP proxy from a
 * local server. Each test lowers the global download bandwidth to 1024 with latency 0 and compares
 * elapsed times with throttling in different states. It restores every changed setting in finally,
 * because the context is shared. Comparisons are relative, requiring a factor of more than five
 * rather than absolute times, and a warm-up fetch runs first so that setup on the first connection
 * is not measured.
 */
package com.xk72.throttle;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.proxy.charles.ProxyManager;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.net.Location;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class ThrottlingTest {

    private static CharlesContext ctx;

    @BeforeAll
    static void start() throws Exception {
        ctx = HeadlessProgram.start();
    }

    /** Fetches the URL through the proxy and gives the nanoseconds it took, after checking the body's size. */
    private static long timedFetch(String url, int size) throws Exception {
        // The clock starts before the connection opens, so the measured time covers the request,
        // the headers and the whole body.
        long start = System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(HeadlessProgram.httpProxy());
        connection.setUseCaches(false);
        assertEquals(200, connection.getResponseCode());
        // Reading the whole body is what exposes a throttled transfer, and the length check makes
        // sure a short body cannot pass as fast.
        assertEquals(size, connection.getInputStream().readAllBytes().length);
        connection.disconnect();
        return System.nanoTime() - start;
    }

    @Test
    void throttlingSlowsATransfer() throws Exception {
        // 300 * 1024 = 307200 bytes. Random(1) fills it with the same bytes on every run.
        byte[] body = new byte[300 * 1024];
        new Random(1).nextBytes(body);
        HttpServer server = HeadlessProgram.server(exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ProxyManager proxyManager = ctx.getProxyManager();
        ThrottlingConfiguration tconf = ctx.getConfiguration().getThrottlingConfiguration();
        ThrottlingConfiguration.ThrottleSetting setting = tconf.getGlobalThrottleSetting();
        double oldDown = setting.getBandwidthDown();
        int oldLatency = setting.getLatency();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/throttled.bin";
        try {
            // The result of this fetch is discarded; only later fetches are compared.
            timedFetch(url, body.length); // warm up
            long plain = timedFetch(url, body.length);

            // The bandwidth and latency are changed while throttling is off, and only then is
            // throttling enabled.
            setting.setBandwidthDown(1024);
            setting.setLatency(0);
            proxyManager.setThrottlingEnabled(true);
            long throttled = timedFetch(url, body.length);

            proxyManager.setThrottlingEnabled(false);
            // A fetch after throttling is disabled shows the speed comes back, not merely that the
            // first plain fetch happened to be fast.
            long after = timedFetch(url, body.length);
            assertTrue(throttled > 5 * plain, "throttled " + throttled + " ns vs plain " + plain + " ns");
            assertTrue(throttled > 5 * after, "back to full speed after: " + after + " ns vs throttled " + throttled + " ns");
        } finally {
            proxyManager.setThrottlingEnabled(false);
            setting.setBandwidthDown(oldDown);
            setting.setLatency(oldLatency);
            server.stop(0);
        }
    }

    @Test
    void onlySelectedHostsAreThrottled() throws Exception {
        byte[] body = new byte[200 * 1024];
        HttpServer server = HeadlessProgram.server(exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ProxyManager proxyManager = ctx.getProxyManager();
        ThrottlingConfiguration tconf = ctx.getConfiguration().getThrottlingConfiguration();
        ThrottlingConfiguration.ThrottleSetting setting = tconf.getGlobalThrottleSetting();
        double oldDown = setting.getBandwidthDown();
        int oldLatency = setting.getLatency();
        boolean oldSelected = tconf.isSelectedHosts();
        // The list is copied, because the same list object is cleared and refilled below and again
        // in finally.
        List<ThrottlingConfiguration.ThrottleHost> oldHosts = new ArrayList<>(tconf.getHosts().getList());
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/selected.bin";
        try {
            setting.setBandwidthDown(1024);
            setting.setLatency(0);
            tconf.setSelectedHosts(true);
            tconf.getHosts().getList().clear();
            tconf.getHosts().getList().add(new ThrottlingConfiguration.ThrottleHost(new Location(null, "other.example"), true));
            proxyManager.setThrottlingEnabled(true);
            // The warm-up and the baseline both run with throttling on but this host unlisted.
            timedFetch(url, body.length); // warm up
            long otherListed = timedFetch(url, body.length);

            // The host is added while throttling is already on, and applyThrottling is called
            // afterwards to apply the change to the running proxy.
            tconf.getHosts().getList().add(new ThrottlingConfiguration.ThrottleHost(new Location(null, "127.0.0.1"), true));
            proxyManager.applyThrottling();
            long thisListed = timedFetch(url, body.length);
            assertTrue(thisListed > 5 * otherListed, "listed " + thisListed + " ns vs not listed " + otherListed + " ns");
        } finally {
            proxyManager.setThrottlingEnabled(false);
            // The list is restored in place by clearing it and re-adding the saved copy.
            tconf.getHosts().getList().clear();
            tconf.getHosts().getList().addAll(oldHosts);
            tconf.setSelectedHosts(oldSelected);
            setting.setBandwidthDown(oldDown);
            setting.setLatency(oldLatency);
            server.stop(0);
        }
    }
}
