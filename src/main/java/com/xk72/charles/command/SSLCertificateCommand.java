package com.xk72.charles.command;

import com.xk72.charles.ssl.SSLManager;

import java.io.File;
import java.nio.file.Files;

/**
 * Writes the root certificate that SSL proxying signs its host certificates with, so that it can be
 * installed as trusted in a client.
 * <pre>
 * ssl export FILE    the certificate, as DER where FILE ends in .cer, .crt or .der, else as PEM
 * ssl export         the certificate as PEM on standard output
 * </pre>
 */
public class SSLCertificateCommand extends Command {

    private final String[] args;

    public SSLCertificateCommand(String[] args) {
        this.args = args;
    }

    @Override
    protected int execute() throws Exception {
        // Only "export", optionally followed by one file name, is accepted.
        if (args.length < 1 || args.length > 2 || !"export".equals(args[0])) {
            System.err.println("usage: ssl export [FILE]");
            return 1;
        }
        SSLManager sslManager = context.getSSLManager();
        if (args.length == 1) {
            // Standard output always gets the PEM form.
            System.out.write(Files.readAllBytes(sslManager.getCACertificateFile().toPath()));
            // Flushed so all bytes are written before run ends the process with System.exit.
            System.out.flush();
            return 0;
        }
        File target = new File(args[1]);
        // Lower-cased so that ".CER" or ".Der" also select DER.
        String name = target.getName().toLowerCase();
        boolean der = name.endsWith(".cer") || name.endsWith(".crt") || name.endsWith(".der");
        // An existing file at the target is overwritten. Without REPLACE_EXISTING the copy would
        // fail with FileAlreadyExistsException.
        Files.copy((der ? sslManager.getCertificateFile() : sslManager.getCACertificateFile()).toPath(), target.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Root certificate written to " + target);
        return 0;
    }
}
