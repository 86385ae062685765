/*
 * Drives the SSL Proxying Settings dialog to import a freshly generated self-signed CA as a PKCS12
 * file. It checks that the proxy configuration and SSL manager adopt that CA, and that an HTTPS
 * request sent through SSL proxying gets a host certificate issued and signed by it. It then
 * removes the CA and checks that the earlier generated root returns and the CA leaves the
 * certificate store. File writing, password prompts and single-certificate trust come from
 * ServerCertificateImportedGuiTest helpers. Cleanup in the finally block restores the earlier
 * root, first through the dialog and then directly, whether or not an assertion failed.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.proxy.ssl.SslProxyingTest;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.net.Location;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JDialog;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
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
 * A root certificate imported on the Root Certificate tab of the SSL Proxying Settings signs the certificates the
 * running proxy shows to clients; removing it there brings back the generated root.
 */
public class RootCertificateAppliedGuiTest {

    /**
     * Subject CN of the generated CA; the test waits for this text in the dialog and compares it
     * with the stored configuration's name.
     */
    private static final String ROOT_NAME = "Custom Test Root";

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void importedRootSignsHostCertificates() throws Exception {
        CharlesContext ctx = CharlesContext.getInstance();
        SSLManager manager = ctx.getSSLManager();
        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();
        // Kept so cleanup can tell, by reference comparison, whether the configured root changed
        // during the test.
        CertificateConfiguration rootBefore = config.getSSLRootCertificate();
        // The root signing before the import; the final assertions expect this same certificate
        // back after Remove.
        X509Certificate generatedRoot = manager.getRootCertificate();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X509Certificate root = rootCertificate(keys);
        // A new temporary directory per run, so the file name never collides with an earlier run.
        File p12 = Files.createTempDirectory("root").resolve("root.p12").toFile();
        ServerCertificateImportedGuiTest.writePkcs12(root, keys, p12);
        HttpsServer server = null;
        try {
            JDialog dialog = openRootTab();
            chooseFile(dialog, onEdt(() -> button(dialog, "Import P12")), p12);
            // The answer must match the password writePkcs12 uses for both the key and the file.
            ServerCertificateImportedGuiTest.answerPassword(ServerCertificateImportedGuiTest.awaitTitled("SSL Certificate Password"), "p12secret");
            // Waits for the CN to appear in the dialog's texts; on failure the message lists every
            // text that was shown.
            assertTrue(GuiProgram.await(() -> GuiProgram.texts(dialog).contains(ROOT_NAME)), "shown: " + onEdt(() -> GuiProgram.texts(dialog)));
            close(dialog, "OK");
            assertNotNull(config.getSSLRootCertificate(), "custom root kept");
            assertEquals(ROOT_NAME, config.getSSLRootCertificate().getName());
            // Certificate equality compares encoded forms, so this holds only if the manager uses
            // exactly the imported certificate.
            assertEquals(root, manager.getRootCertificate(), "the running proxy uses the imported root");

            // the origin's certificate is the one the proxy makes for 127.0.0.1, so the proxy trusts it
            server = SslProxyingTest.httpsServer("custom root");
            int port = server.getAddress().getPort();
            SslProxyingTest.withSslProxying(new Location(null, "127.0.0.1", port), false, () -> {
                HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/custom-root").openConnection(GuiProgram.proxy());
                // The client trusts only the imported CA, so the handshake succeeds only if the
                // proxy's host certificate chains to it.
                connection.setSSLSocketFactory(ServerCertificateImportedGuiTest.trusting(root).getSocketFactory());
                connection.setRequestProperty("Connection", "close");
                assertEquals("custom root", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                // Index 0 is the leaf certificate the proxy presented for 127.0.0.1.
                X509Certificate shown = (X509Certificate) connection.getServerCertificates()[0];
                connection.disconnect();
                assertEquals(root.getSubjectX500Principal(), shown.getIssuerX500Principal());
                // Throws, failing the test, unless the leaf's signature was made with the imported
                // CA's private key.
                shown.verify(root.getPublicKey());
                // A recorded transaction with this port and path shows the proxy read the
                // decrypted request.
                assertNotNull(HeadlessProgram.awaitTransaction(t -> t.getPort() == port && "/custom-root".equals(t.getPath())), "decrypted");
            });
        } finally {
            if (server != null) {
                server.stop(0);
            }
            try {
                // Any change since the start, including one left by a failed assertion, triggers
                // removal through the dialog.
                if (config.getSSLRootCertificate() != rootBefore) {
                    JDialog dialog = openRootTab();
                    onEdt(() -> {
                        button(dialog, "Remove").doClick();
                        return null;
                    });
                    close(dialog, "OK");
                }
            } finally {
                // Fallback when the dialog steps threw or left the configuration changed: restores
                // the captured value directly.
                if (config.getSSLRootCertificate() != rootBefore) {
                    config.setSSLRootCertificate(rootBefore);
                }
            }
        }
        // Expects no custom root was configured before the test, since Remove should leave the
        // setting null.
        assertNull(config.getSSLRootCertificate(), "Remove brings back the generated root");
        assertEquals(generatedRoot, manager.getRootCertificate(), "the generated root signs again");
        assertTrue(manager.getCertificateStore().getCertificates().stream().noneMatch(c -> root.equals(c.getCertificate())),
            "the imported root left the secure store");
    }

    /**
     * Opens Proxy > SSL Proxying Settings on the Root Certificate tab, with the secure store created or unlocked.
     */
    private static JDialog openRootTab() throws Exception {
        JDialog dialog = open("Proxy", "SSL Proxying Settings\u2026");
        onEdt(() -> {
            // The tab is picked by its title from the resource bundle, so the lookup follows the
            // localized label.
            selectTab(dialog, CharlesContext.getInstance().getBundle().getString("settings.serverSSLCertificates.name"));
            return null;
        });
        ServerCertificateImportedGuiTest.unlockStore(dialog);
        return dialog;
    }

    /**
     * A self-signed CA certificate.
     */
    private static X509Certificate rootCertificate(KeyPair keys) throws Exception {
        X500Name subject = new X500Name("CN=" + ROOT_NAME);
        // Serial number and validity both derive from this instant; 86400000 ms is one day.
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 86400000L),
            new Date(now + 10 * 86400000L), subject, keys.getPublic());
        // Critical CA flag plus keyCertSign usage allow the certificate to sign the host
        // certificates the proxy makes.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }
}
