/*
 * Installs the root certificate into iOS Simulators by running an external shell script from the
 * Resources directory under the charles.home system property. The root certificate is first turned
 * into a ProfileData through CertificateHelperBuilder, and its fields are passed to the script as
 * command-line arguments. The script's exit code decides whether a success message or an error is
 * shown through CharlesContext.
 */
package com.xk72.charles.ssl;

import com.proxy.charles.CharlesContext;
import com.xk72.util.StreamDrainer;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

public final class IosSimulatorCertInstaller {
    private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.ssl.InstallCertificateInIOSSimulators");

    public static void installCertificate() {
        final ProfileData helper;
        try {
            final X509Certificate cert = CharlesContext.getInstance().getSSLManager().getRootCertificate();
            // Any failure in getting the root certificate or building its profile data stops the
            // install with an error message, before the script is looked for.
            helper = new CertificateHelperBuilder().withCertificate(cert).createHelper();
        } catch (Exception e) {
            CharlesContext.getInstance().error("Cannot find Charles Root Certificate: " + e.getMessage());
            return;
        }
        File script = new File(System.getProperty("charles.home") + "/Resources/install-charles-ca-cert-for-iphone-simulator.sh");
        // The script must exist and be executable, otherwise the install stops with a logged
        // warning and a user-facing error.
        if (!script.exists() || !script.canExecute()) {
            LOGGER.warning("Script not found or not executable: " + script.getAbsolutePath());
            CharlesContext.getInstance().error("Cannot find the required script.");
            return;
        }

        try {
            // Passing an argument array to exec starts the script directly, with no shell
            // word-splitting, so each value reaches it as exactly one argument.
            String[] params = new String[]{script.getAbsolutePath(), helper.getName(), helper.getPath(), helper.getEncodedContent(), helper.getAlias()};

            Process p = Runtime.getRuntime().exec(params);
            // Both of the script's output streams are handed to StreamDrainer before waiting, so
            // the script is not left writing into unread pipes.
            StreamDrainer.drain(p.getInputStream());
            StreamDrainer.drain(p.getErrorStream());
            int code = p.waitFor();
            p.destroy();

            // Only exit code 0 counts as success, and any other code gives one generic error.
            if (code == 0) {
                CharlesContext.getInstance().info(
                        "The Charles Root Certificate has been added to your iOS Simulators. " +
                        "You can now use Charles SSL Proxying from the Simulator." +
                        "\n\nIf Simulator traffic doesn’t appear in Charles, " +
                        "please try running Charles before you run the Simulator."
                );
            } else {
                CharlesContext.getInstance().error("The Charles Root Certificate could not be installed.");
            }
        } catch (IOException e) {
            // An IOException comes from starting the process and an InterruptedException from
            // waitFor; both are reported through CharlesContext.
            CharlesContext.getInstance().error(e);
        } catch (InterruptedException e) {
            CharlesContext.getInstance().error(e);
        }
    }
}
