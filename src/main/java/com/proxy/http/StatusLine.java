/*
 * Parses an HTTP status line into version, numeric code and optional reason, throwing
 * HttpFieldsException for null or malformed input.
 */
package com.proxy.http;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Class used to store status line, parse it, and set values.
 */
public final class StatusLine {
    private int statusCode;
    private String version;
    private String reason;

    public StatusLine(final String line) throws HttpFieldsException {
        if (line == null)
            throw new HttpFieldsException("Invalid first line in response");
        final StringTokenizer tokens = new StringTokenizer(line);
        try {
            version = tokens.nextToken();
            // Only the "HTTP/" prefix is checked, case-sensitively; the rest of the version is
            // kept as given.
            if (!version.startsWith("HTTP/"))
                throw new HttpFieldsException("Invalid first line in response: " + line);
            final String status = tokens.nextToken();
            try {
                // Any int is accepted, so "HTTP/1.1 9999" parses.
                statusCode = Integer.parseInt(status);
            } catch (final NumberFormatException e) {
                throw new HttpFieldsException("Invalid first line in response: " + line);
            }
            if (tokens.hasMoreTokens()) {
                // An empty delimiter set returns the rest of the line as one token, so "HTTP/1.1
                // 404 Not Found" gives the reason "Not Found"; without a reason it stays null.
                reason = tokens.nextToken("").trim();
            }
        } catch (final NoSuchElementException e) {
            throw new HttpFieldsException("Invalid first line in response: " + line);
        }
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getVersion() {
        return version;
    }

    public final String getReason() {
        return reason;
    }

    private void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    private void setVersion(final String version) {
        this.version = version;
    }

    private void setReason(final String reason) {
        this.reason = reason;
    }

    @Override
    public final String toString() {
        // A missing reason prints as "null".
        return version + " " + statusCode + " " + reason;
    }
}
