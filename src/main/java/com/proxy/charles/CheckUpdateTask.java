/*
 * Runs one update check on whatever thread executes it. Version, Java and OS properties and the
 * manual flag go into a query on the update address; the first line of the reply is compared with
 * this version by isNewer. A newer version goes to UpdateChecker.maybeShowUpdate and anything else
 * to showBetaPrompt. A failure is logged and becomes a user-visible error only for a manual check.
 */
package com.proxy.charles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Asks the update server for the latest released version and tells the user when it is newer
 * than this one. A manual check also reports when this is the latest version, and reports a
 * failed check; an automatic check stays quiet.
 */
final class CheckUpdateTask implements Runnable {

    /**
     * Used for both the connect and each read, so a stalled server ends the check instead of
     * holding the thread indefinitely.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final boolean manual;

    CheckUpdateTask(boolean manual) {
        this.manual = manual;
    }

    @Override
    public final void run() {
        CharlesContext context = CharlesContext.getInstance();
        String currentVersion = context.getVersionName();
        try {
            String latestVersion = fetchLatestVersion(currentVersion);
            // A missing or empty first line becomes an IOException so it takes the same logging
            // and manual error path as a network failure.
            if (latestVersion == null || latestVersion.length() == 0) {
                throw new IOException("The update server gave no version");
            }
            if (isNewer(latestVersion, currentVersion)) {
                UpdateChecker.maybeShowUpdate(latestVersion, manual);
            } else {
                UpdateChecker.showBetaPrompt(manual);
            }
        } catch (IOException e) {
            UpdateChecker.LOG.log(Level.INFO, "Update check failed: " + e, e);
            if (manual) {
                context.error("Charles Update Check", "Charles could not check for updates: " + e.getMessage());
            }
        }
    }

    private String fetchLatestVersion(String currentVersion) throws IOException {
        // The arguments fill placeholders {0} to {5} of QUERY_FORMAT in this order, so the format
        // and this list must change together; the last one is "1" for a manual check and "0"
        // otherwise.
        String query = MessageFormat.format(UpdateChecker.QUERY_FORMAT,
                encode(currentVersion),
                encode(System.getProperty("java.version")),
                encode(System.getProperty("java.vm.name")),
                encode(System.getProperty("os.name")),
                encode(System.getProperty("os.version")),
                manual ? "1" : "0");
        String address = UpdateChecker.getLatestUrl(manual);
        URL url = new URL(address + (address.indexOf('?') == -1 ? "?" : "&") + query);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // Only the first line counts, trimmed of surrounding whitespace; a reply with no lines
            // gives null, which run rejects.
            String line = in.readLine();
            return line != null ? line.trim() : null;
        }
    }

    private static String encode(String value) {
        // An unset system property becomes an empty parameter rather than the text "null".
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Compares the leading numbers of each dot-separated part, so "4.10" is newer than "4.9" and
     * "4.6b2" counts as "4.6". Missing parts count as 0.
     */
    static boolean isNewer(String latest, String current) {
        // With no current version any fetched version counts as newer.
        if (current == null) {
            return true;
        }
        String[] l = latest.split("\\.");
        String[] c = current.split("\\.");
        // Example: "4.10" against "4.9" gives 4 = 4, then 10 > 9, so true; "4.6" against "4.6.0"
        // pads the missing part with 0, finds every part equal and returns false.
        for (int i = 0; i < Math.max(l.length, c.length); i++) {
            int a = i < l.length ? leadingNumber(l[i]) : 0;
            int b = i < c.length ? leadingNumber(c[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // A part that starts with no digit, such as "b2", counts as 0.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
