/*
 * Checks that values changed in the settings dialogs are stored in the configuration, saved to the
 * config file and used by the running proxy for real traffic. It reuses the dialog helpers of
 * SettingsAppliedGuiTest through a static import and shares the single program started in start().
 * Each test keeps the values it changes and restores them in finally, then re-applies the proxy
 * configuration where the proxy uses them. The client certificate test also runs a TLS server on a
 * second thread that requires a client certificate. That server hands back the certificate it was
 * offered, so the test can compare it with the one imported in the dialog.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.proxy.ssl.SslProxyingTest;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration$ClientSSLCertificate;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.ssl.SelfSignedCertificateGenerator;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyEventStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.cert.Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.GuiProgram.selectTab;
import static com.xk72.charles.gui.settings.SettingsAppliedGuiTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Values changed in the settings dialogs are kept in the configuration and reach the running proxy.
 */
public class SettingsKeptGuiTest {

    /**
     * Run once before the tests; starting again here shares whatever program the other GUI test
     * classes may already have started.
     */
    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void preferenceChangedIsKeptAndSaved() throws Exception {
        UserInterfaceConfiguration config = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
        boolean highlight = config.isHighlightTreeChanges();
        // The configuration file path comes from the charles.config system property, so the test
        // needs that property set.
        Path file = Paths.get(System.getProperty("charles.config"));
        try {
            // The file is emptied first, so the later check can only find the element if pressing
            // OK wrote it.
            Files.writeString(file, "");
            JDialog dialog = open("Edit", "Preferences\u2026");
            onEdt(() -> {
                button(dialog, "Highlight changes in the Structure view").setSelected(!highlight);
                return null;
            });
            // the font left at "Default" is no change: OK closes the dialog with no restart notice
            close(dialog, "OK");
            assertEquals(!highlight, config.isHighlightTreeChanges());
            String saved = Files.readString(file);
            // The saved XML must contain the element with the new boolean value, written as true
            // or false.
            assertTrue(saved.contains("<highlightTreeChanges>" + !highlight + "</highlightTreeChanges>"), "saved: " + saved);
        } finally {
            config.setHighlightTreeChanges(highlight);
            // The configuration is saved again after the restore, so the file no longer holds the
            // flipped value.
            CharlesContext.getInstance().saveConfig();
        }
    }

    @Test
    void transparentProxyingTurnedOnInProxySettings() throws Exception {
        ProxyConfiguration config = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        boolean transparent = config.isTransparentProxy();
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "origin form"));
        try {
            // The test expects transparent proxying to be off at the start, so turning it on is a
            // real change made by the dialog.
            assertFalse(transparent, "transparent proxying off at first");
            JDialog dialog = open("Proxy", "Proxy Settings\u2026");
            onEdt(() -> {
                button(dialog, "Enable transparent HTTP proxying").setSelected(true);
                return null;
            });
            close(dialog, "OK");
            assertTrue(config.isTransparentProxy());
            // A raw socket sends a request with only a path and a Host header, not an absolute
            // URL, which the proxy should handle once transparent proxying is on.
            try (Socket socket = new Socket("127.0.0.1", GuiProgram.proxyPort())) {
                // A 10 second read timeout makes a proxy that never answers fail the test instead
                // of hanging it.
                socket.setSoTimeout(10000);
                socket.getOutputStream().write(("GET /gui-transparent HTTP/1.1\r\nHost: 127.0.0.1:" + server.getAddress().getPort()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
                // The whole answer must start with a 200 status line and end with the server's
                // body text.
                assertTrue(answer.startsWith("HTTP/1.1 200") && answer.endsWith("origin form"), answer);
            }
        } finally {
            config.setTransparentProxy(transparent);
            CharlesContext.getInstance().getProxyManager().applyProxyConfiguration();
            server.stop(0);
        }
    }

    @Test
    void throttledHostAddedIsKept() throws Exception {
        CharlesContext ctx = CharlesContext.getInstance();
        ThrottlingConfiguration config = ctx.getConfiguration().getThrottlingConfiguration();
        boolean selected = config.isSelectedHosts();
        List<ThrottlingConfiguration.ThrottleHost> hosts = new ArrayList<>(config.getHosts().getList());
        try {
            JDialog dialog = open("Proxy", "Throttle Settings\u2026");
            onEdt(() -> {
                button(dialog, "Enable Throttling").setSelected(true);
                button(dialog, "Only for selected hosts").setSelected(true);
                return null;
            });
            // addLocation fills the Host and Port fields of the first Add button's editor; the
            // assertion below then expects the port stored as the string "8081".
            addLocation(dialog, "throttled.example", 8081);
            close(dialog, "OK");
            assertTrue(config.isSelectedHosts());
            // The host must match, and it must also be enabled, not just listed.
            assertTrue(config.getHosts().getList().stream().anyMatch(h -> "throttled.example".equals(h.getLocation().getHost())
                && "8081".equals(h.getLocation().getPort()) && h.isEnabled()), "host kept: " + config.getHosts().getList());
        } finally {
            ctx.getProxyManager().setThrottlingEnabled(false);
            config.setSelectedHosts(selected);
            config.getHosts().setList(hosts);
        }
    }

    @Test
    void sslExcludedHostIsTunnelled() throws Exception {
        CharlesContext ctx = CharlesContext.getInstance();
        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();
        LocationPatternConfiguration locations = config.getSSLLocations();
        LocationPatternConfiguration excludes = config.getSSLExcludeLocations();
        boolean decrypt = config.isDecryptSSL();
        HttpsServer server = SslProxyingTest.httpsServer("tunnelled");
        int port = server.getAddress().getPort();
        try {
            config.setSSLLocations(new LocationPatternConfiguration(Collections.singletonList(new DefaultLocationMatch(new Location(null, "127.0.0.1")))));
            JDialog dialog = open("Proxy", "SSL Proxying Settings\u2026");
            onEdt(() -> {
                selectTab(dialog, ctx.getBundle().getString("settings.proxy.ssl.name"));
                button(dialog, "Enable SSL Proxying").setSelected(true);
                return null;
            });
            // the second Add button is the Exclude table's
            JDialog editor = openFrom(dialog, onEdt(() -> GuiProgram.find(dialog.getContentPane(), AbstractButton.class).stream()
                .filter(b -> "Add".equals(b.getText()) && b.isShowing()).skip(1).findFirst().get()));
            onEdt(() -> {
                fields(editor, "Host:").get(0).setText("127.0.0.1");
                fields(editor, "Port:").get(0).setText(String.valueOf(port));
                return null;
            });
            close(editor, "OK");
            close(dialog, "OK");
            assertTrue(config.getSSLExcludeLocations().getLocationPatterns().stream().anyMatch(p -> p.toString().contains(String.valueOf(port))),
                "exclude kept: " + config.getSSLExcludeLocations().getLocationPatterns());

            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/ssl-excluded").openConnection(GuiProgram.proxy());
            connection.setSSLSocketFactory(SslProxyingTest.clientContext().getSocketFactory());
            connection.setRequestProperty("Connection", "close");
            assertEquals("tunnelled", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            connection.disconnect();
            // A completed CONNECT transaction to the server's port shows the connection was
            // recorded as a tunnel.
            assertNotNull(HeadlessProgram.awaitTransaction(t -> t.getPort() == port && "CONNECT".equals(t.getMethod())
                && t.getStatus() == ProxyEventStatus.COMPLETE), "tunnel recorded");
            // No transaction carries the request's path, so the proxy never read the request
            // inside the tunnel.
            assertTrue(HeadlessProgram.transactions().stream().noneMatch(t -> "/ssl-excluded".equals(t.getPath())), "not decrypted");
        } finally {
            config.setSSLLocations(locations);
            config.setSSLExcludeLocations(excludes);
            config.setDecryptSSL(decrypt);
            ctx.getProxyManager().applyProxyConfiguration();
            server.stop(0);
        }
    }

    @Test
    void clientCertificateImportedForAHostIsOffered() throws Exception {
        CharlesContext ctx = CharlesContext.getInstance();
        ClientSSLCertificatesConfiguration config = ctx.getConfiguration().getClientSSLCertificatesConfiguration();
        List<ClientSSLCertificatesConfiguration$ClientSSLCertificate> before = new ArrayList<>(config.getCertificates());
        File p12 = Files.createTempDirectory("client").resolve("client.p12").toFile();
        SelfSignedCertificateGenerator generator = new SelfSignedCertificateGenerator();
        // A self-signed certificate and key are written to a PKCS12 file protected by the password
        // typed later in the dialog.
        generator.setKeyStoreFile(p12);
        generator.setPassword("p12secret".toCharArray());
        generator.generate();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12.toPath())) {
            keys.load(in, "p12secret".toCharArray());
        }
        // The certificate under the store's first alias is the one the server must later receive.
        X509Certificate cert = (X509Certificate) keys.getCertificate(keys.aliases().nextElement());
        ProxyConfiguration proxy = ctx.getConfiguration().getProxyConfiguration();
        LocationPatternConfiguration locations = proxy.getSSLLocations();
        boolean decrypt = proxy.isDecryptSSL();
        // a server that asks for a client certificate and trusts only the one imported
        SSLManager manager = ctx.getSSLManager();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null gives an empty store, which then trusts only the generated
        // certificate.
        trusted.load(null, null);
        trusted.setCertificateEntry("client", cert);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(manager.getKeyManagers(manager.getHostCertificate("127.0.0.1")), trust.getTrustManagers(), null);
        // Port 0 lets the system choose a free port, with a queue of 5, bound to loopback only.
        SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Requiring client authentication makes the handshake fail unless the proxy offers a
        // certificate the server trusts.
        server.setNeedClientAuth(true);
        int port = server.getLocalPort();
        // A single connection is accepted on another thread; the future completes with the first
        // certificate the client presented.
        CompletableFuture<Certificate> offered = CompletableFuture.supplyAsync(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                socket.setSoTimeout(10000);
                socket.startHandshake();
                Certificate peer = socket.getSession().getPeerCertificates()[0];
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                // Request lines are read and ignored up to the blank line that ends the headers.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                }
                // Content-Length 7 matches the seven bytes of "offered".
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 7\r\nConnection: close\r\n\r\noffered".getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().flush();
                return peer;
            } catch (Exception e) {
                // Any failure is wrapped, so it reaches the test through offered.get as an
                // ExecutionException.
                throw new CompletionException(e);
            }
        });
        try {
            JDialog dialog = open("Proxy", "SSL Proxying Settings\u2026");
            onEdt(() -> {
                selectTab(dialog, ctx.getBundle().getString("settings.clientSSLCertificates.name"));
                return null;
            });
            ServerCertificateImportedGuiTest.unlockStore(dialog);
            JDialog form = openFrom(dialog, onEdt(() -> button(dialog, "Add")));
            onEdt(() -> {
                fields(form, "Host:").get(0).setText("127.0.0.1");
                fields(form, "Port:").get(0).setText(String.valueOf(port));
                return null;
            });
            // Import P12 opens a file chooser on the form; after the file is approved, a password
            // prompt is expected.
            chooseFile(form, onEdt(() -> button(form, "Import P12")), p12);
            ServerCertificateImportedGuiTest.answerPassword(ServerCertificateImportedGuiTest.awaitTitled("SSL Certificate Password"), "p12secret");
            // closeReporting is used here so that if OK leaves the form open, the failure shows
            // the text of any error dialog that appeared.
            closeReporting(form, "OK");
            // The first showing table in the dialog should list the new entry as host:port.
            String listed = GuiProgram.textOf(onEdt(() -> GuiProgram.find(dialog.getContentPane(), JTable.class).stream().filter(JTable::isShowing).findFirst().get()));
            assertTrue(listed.contains("127.0.0.1:" + port), "listed: " + listed);
            close(dialog, "OK");
            ClientSSLCertificatesConfiguration$ClientSSLCertificate kept = config.getCertificates().stream()
                .filter(c -> String.valueOf(port).equals(c.getLocation().getPort())).findFirst().orElse(null);
            assertNotNull(kept, "certificate kept for the host: " + config.getCertificates());
            // The kept certificate's name must equal the common name of the generated
            // certificate's subject.
            assertEquals(com.xk72.charles.gui.transaction.general.CertificateInfo.commonName(cert.getSubjectX500Principal()), kept.getCertificate().getName());
            assertNotNull(kept.getCertificate().getStoreAlias(), "stored in the secure store");

            // SSL proxying is pointed at exactly this host and port and switched on, so the proxy
            // makes its own TLS connection to the server and has to offer the client certificate.
            proxy.setSSLLocations(new LocationPatternConfiguration(Collections.singletonList(new DefaultLocationMatch(new Location(null, "127.0.0.1", port)))));
            proxy.setDecryptSSL(true);
            ctx.getProxyManager().applyProxyConfiguration();
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/client-auth").openConnection(GuiProgram.proxy());
            connection.setSSLSocketFactory(SslProxyingTest.clientContext().getSocketFactory());
            connection.setRequestProperty("Connection", "close");
            assertEquals("offered", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            connection.disconnect();
            // Waits up to 10 seconds for the server thread and checks it received the imported
            // certificate.
            assertEquals(cert, offered.get(10, TimeUnit.SECONDS), "the proxy offered the imported certificate");
        } finally {
            config.setCertificates(before);
            proxy.setSSLLocations(locations);
            proxy.setDecryptSSL(decrypt);
            ctx.getProxyManager().applyProxyConfiguration();
            // The server socket is closed whether or not a connection ever arrived.
            server.close();
        }
    }

    /**
     * Presses the button; fails with the text of any other dialog that shows instead of the dialog closing.
     */
    private static void closeReporting(JDialog dialog, String buttonText) throws Exception {
        clickLater(onEdt(() -> button(dialog, buttonText)));
        // The same 5 second poll as waitClosed, except that a timeout doesn't fail here until the
        // other dialogs are gathered.
        for (int i = 0; i < 100 && onEdt(dialog::isShowing); i++) {
            Thread.sleep(50);
        }
        // Collects the title and texts of every other showing dialog, such as an error message,
        // for the failure text.
        String others = onEdt(() -> {
            StringBuilder text = new StringBuilder();
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && w != dialog) {
                    text.append(((JDialog) w).getTitle()).append(": ").append(GuiProgram.texts(w)).append('\n');
                }
            }
            return text.toString();
        });
        assertFalse(onEdt(dialog::isShowing), dialog.getTitle() + " closed; shown: " + others);
    }
}
