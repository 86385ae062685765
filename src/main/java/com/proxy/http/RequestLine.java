/*
 * Splits a request's first line on whitespace into method, URI and version, and joins them back in
 * toString.
 */
package com.proxy.http;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class RequestLine {
    private String method;

    private String uri;

    private String version;

    /**
     * Throws HttpFieldsException for null input or fewer than two tokens; any tokens after the
     * third are ignored.
     */
    public RequestLine(String line) throws HttpFieldsException {
        if (line == null) {
            throw new HttpFieldsException("Invalid first line in request");
        }

        // Decompose the line.
        StringTokenizer tokens = new StringTokenizer(line);

        try {
            this.method = tokens.nextToken();
            this.uri = tokens.nextToken();

            if (tokens.hasMoreTokens()) {
                this.version = tokens.nextToken();
            } else {
                // With only two tokens the second becomes the version and the URI is left empty,
                // so "GET /" gives method GET, URI "" and version "/".
                this.version = this.uri;
                this.uri = "";
            }
        } catch (NoSuchElementException e) {
            throw new HttpFieldsException("Invalid first line in request: " + line);
        }
    }

    public final String getMethod() {
        return this.method;
    }

    public final String getUri() {
        return this.uri;
    }

    public final String getVersion() {
        return this.version;
    }

    /**
     * Leaves out the separating space when the URI is empty, so a two-token line comes back out
     * without a double space.
     */
    public final String toString() {
        return this.method
                + " "
                + this.uri
                + (this.uri.length() > 0 ? " " : "")
                + this.version;
    }
}
