package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.proxy.ssl.SslProxyingTest;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.transaction.general.CertificateInfo;
import com.xk72.charles.ssl.SSLCertificateStore;
import com.xk72.net.Location;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.GuiProgram.selectTab;
import static com.xk72.charles.gui.settings.SettingsAppliedGuiTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A server certificate imported in the SSL Proxying Settings is shown to clients for its host in place of one the
 * proxy makes.
 */
public class ServerCertificateImportedGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void importedServerCertificateIsShownForItsHost() throws Exception {
        CharlesContext ctx = CharlesContext.getInstance();
        // Used after the dialog closes to find the alias, and in finally to remove it.
        SSLCertificateStore store = ctx.getSSLManager().getCertificateStore();
        // the origin's certificate is made by the proxy's root before the import, so only the proxy shows the imported one
        HttpsServer server = SslProxyingTest.httpsServer("imported");
        int port = server.getAddress().getPort();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X509Certificate cert = serverCertificate(keys);
        File p12 = Files.createTempDirectory("server").resolve("server.p12").toFile();
        // Stays null until the certificate is found in the store; cleanup removes the entry only
        // then.
        String alias = null;
        try {
            JDialog dialog = open("Proxy", "SSL Proxying Settings\u2026");
            onEdt(() -> {
                selectTab(dialog, ctx.getBundle().getString("settings.importedSSLCertificates.name"));
                return null;
            });
            // The store must be open before Import P12 can add a certificate to it.
            unlockStore(dialog);
            // writePkcs12 returns the file it wrote, so the call can be passed inline as the
            // chosen file.
            chooseFile(dialog, onEdt(() -> button(dialog, "Import P12")), writePkcs12(cert, keys, p12));
            answerPassword(awaitTitled("SSL Certificate Password"), "p12secret");
            // Takes the first showing table in the dialog; the predicate accepts any table.
            JTable table = onEdt(() -> showing(dialog.getContentPane(), JTable.class, t -> true));
            // Polls up to 50 times at 100 ms, about 5 seconds, for the certificate's CN to appear
            // in the table.
            for (int i = 0; i < 50 && !GuiProgram.textOf(table).contains("imported.server.test"); i++) {
                Thread.sleep(100);
            }
            assertTrue(GuiProgram.textOf(table).contains("imported.server.test"), "listed: " + GuiProgram.textOf(table));
            close(dialog, "OK");
            // The entry is matched by certificate equality rather than by name; its
            // CertificateInfo name serves as the alias for removal.
            alias = store.getCertificates().stream().filter(c -> cert.equals(c.getCertificate())).map(CertificateInfo::getName).findFirst().orElse(null);
            assertNotNull(alias, "kept in the secure store");

            SslProxyingTest.withSslProxying(new Location(null, "127.0.0.1", port), false, () -> {
                HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/imported").openConnection(GuiProgram.proxy());
                // With only the imported certificate trusted, a certificate the proxy made would
                // fail the handshake.
                connection.setSSLSocketFactory(trusting(cert).getSocketFactory());
                connection.setRequestProperty("Connection", "close");
                assertEquals("imported", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                Certificate shown = connection.getServerCertificates()[0];
                connection.disconnect();
                assertEquals(cert, shown, "the proxy showed the imported certificate");
            });
        } finally {
            if (alias != null) {
                store.removeCertificate(alias);
            }
            // Runs whether or not an assertion failed; a delay of 0 stops the server at once.
            server.stop(0);
        }
    }

    /**
     * A self-signed server certificate (not a CA) that names 127.0.0.1.
     */
    private static X509Certificate serverCertificate(KeyPair keys) throws Exception {
        X500Name subject = new X500Name("CN=imported.server.test");
        long now = System.currentTimeMillis();
        // Valid from one day before now to one day after; 86400000 ms is one day.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 86400000L),
            new Date(now + 86400000L), subject, keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /**
     * Writes an in-memory PKCS12 store, created empty by load(null, null), to the given file and
     * returns that same file. It holds one key entry, alias "server", whose chain is just the
     * given certificate. Both the key and the file are protected with "p12secret", which callers
     * must give at the SSL Certificate Password prompt.
     */
    static File writePkcs12(X509Certificate cert, KeyPair keys, File file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keys.getPrivate(), "p12secret".toCharArray(), new Certificate[]{cert});
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            keyStore.store(out, "p12secret".toCharArray());
        }
        return file;
    }

    /**
     * Builds a TLS context whose default-algorithm trust managers accept only chains anchored at
     * the given certificate. Key managers are null, so the client presents no certificate, and the
     * null random source means the default one is used.
     */
    static SSLContext trusting(X509Certificate cert) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("imported", cert);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, factory.getTrustManagers(), null);
        return ssl;
    }

    /**
     * Polls every window on the event dispatch thread up to 100 times at 100 ms, about 10 seconds,
     * for a showing JDialog whose title matches exactly. It returns the first match in
     * Window.getWindows order, or throws AssertionError once the attempts run out.
     */
    static JDialog awaitTitled(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            JDialog found = onEdt(() -> {
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                        return (JDialog) w;
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Fills every password field of the prompt and presses its Create, Unlock or OK button.
     */
    static void answerPassword(JDialog prompt, String password) throws Exception {
        String ok = onEdt(() -> {
            for (JPasswordField field : GuiProgram.find(prompt.getContentPane(), JPasswordField.class)) {
                // Every field gets the same text, so a new-password field and its confirmation
                // field always agree.
                field.setText(password);
            }
            // Create is checked first, then Unlock, then OK. The first label with a showing button
            // wins, and OK is used when none shows.
            for (String text : List.of("Create", "Unlock", "OK")) {
                if (GuiProgram.find(prompt.getContentPane(), AbstractButton.class).stream().anyMatch(b -> text.equals(b.getText()) && b.isShowing())) {
                    return text;
                }
            }
            return "OK";
        });
        close(prompt, ok);
    }

    /**
     * Creates or unlocks the secure store from the settings dialog's Create or Unlock button, where one shows.
     */
    static void unlockStore(JDialog dialog) throws Exception {
        // Create is tried before Unlock, and at most one is pressed. When neither shows enabled,
        // the store is taken as already open and nothing is done.
        for (String storeButton : new String[]{"Create", "Unlock"}) {
            if (onEdt(() -> GuiProgram.find(dialog.getContentPane(), AbstractButton.class).stream()
                    .anyMatch(b -> storeButton.equals(b.getText()) && b.isShowing() && b.isEnabled()))) {
                // "storesecret" protects the secure store itself and is separate from the PKCS12
                // file's "p12secret".
                answerPassword(openFrom(dialog, onEdt(() -> button(dialog, storeButton))), "storesecret");
                break;
            }
        }
    }
}
