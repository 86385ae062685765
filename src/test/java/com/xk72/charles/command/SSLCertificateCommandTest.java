/*
 * Checks the ssl command's export subcommand against a headless program. The exported file must
 * hold the SSL manager's root certificate, as raw DER for a .cer name and as PEM text for a .pem
 * name. No arguments, or an import subcommand, must return status 1. The run helper builds a fresh
 * command for each call.
 */
package com.xk72.charles.command;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;

import org.junit.jupiter.api.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ssl export [FILE], run as Main runs it: the command gets the context, then execute().
 */
class SSLCertificateCommandTest {

    private static int run(CharlesContext context, String... args) throws Exception {
        SSLCertificateCommand command = new SSLCertificateCommand(args);
        command.setContext(context);
        return command.execute();
    }

    private static X509Certificate read(Path file) throws Exception {
        try (InputStream in = new FileInputStream(file.toFile())) {
            // CertificateFactory reads both DER and Base64 PEM with its BEGIN/END lines, so this
            // parses the .pem export.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    void exportWritesTheRootCertificateAsDerOrPem() throws Exception {
        CharlesContext context = HeadlessProgram.start();
        X509Certificate root = context.getSSLManager().getRootCertificate();
        Path dir = Files.createTempDirectory("ssl-export");

        Path der = dir.resolve("root.cer");
        assertEquals(0, run(context, "export", der.toString()));
        // Byte-for-byte equality with getEncoded() shows the .cer file is bare DER, with no PEM
        // armour around it.
        assertArrayEquals(root.getEncoded(), Files.readAllBytes(der), "DER for .cer");

        Path pem = dir.resolve("root.pem");
        assertEquals(0, run(context, "export", pem.toString()));
        assertTrue(Files.readString(pem).startsWith("-----BEGIN CERTIFICATE-----"), "PEM otherwise");
        // Certificate.equals compares encoded forms, so the parsed PEM must decode to exactly the
        // root certificate.
        assertEquals(root, read(pem));
    }

    @Test
    void otherArgumentsAreAUsageError() throws Exception {
        CharlesContext context = HeadlessProgram.start();
        assertEquals(1, run(context));
        assertEquals(1, run(context, "import", "x.cer"));
    }
}
