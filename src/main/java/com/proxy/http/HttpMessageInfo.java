/*
 * Mutable holder for one HTTP message's descriptive data: header lines, request target, protocol,
 * host and path, plus SSL details of its connection (cipher suites, a protocol-version start line
 * and the server-side SSL settings). Setters and getters store and return references as given,
 * with no validation or copying. copyFrom is the only method that duplicates state, and toString
 * sums up only the SSL-related part.
 */
package com.proxy.http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class HttpMessageInfo {
    private List<String> headerLines;

    private String target;

    private com.proxy.ssl.CipherSuite[] cipherSuites;

    private String protocol;

    private com.proxy.ssl.SslProtocolVersion startLine;

    private String host;

    private String path;

    private com.proxy.ssl.SslConfigSettings sslConfig;

    // Copies only the header lines, cipher suites and start line.
    public final void copyFrom(HttpMessageInfo from) {
        // A fresh ArrayList and a cloned array let the copy be edited without touching the
        // source's list or array, though the elements themselves are shared; target, protocol,
        // host, path and sslConfig keep whatever this object already held.
        this.headerLines = from.headerLines == null ? null : new ArrayList<>(from.headerLines);
        this.cipherSuites = from.cipherSuites == null ? null : from.cipherSuites.clone();
        this.startLine = from.startLine;
    }

    public final List<String> getHeaderLines() {
        return this.headerLines;
    }

    public final void setHeaderLines(List<String> headerLines) {
        this.headerLines = headerLines;
    }

    public final String getTarget() {
        return this.target;
    }

    public final void setTarget(String target) {
        this.target = target;
    }

    public final com.proxy.ssl.CipherSuite[] getCipherSuites() {
        return this.cipherSuites;
    }

    public final void setCipherSuites(com.proxy.ssl.CipherSuite[] cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    public final String getProtocol() {
        return this.protocol;
    }

    public final void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public final com.proxy.ssl.SslProtocolVersion getStartLine() {
        return this.startLine;
    }

    public final void setStartLine(com.proxy.ssl.SslProtocolVersion startLine) {
        this.startLine = startLine;
    }

    public final String getHost() {
        return this.host;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final String getPath() {
        return this.path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    /**
     * The protocols and cipher suites the SSL connection to the server was made with, or null when
     * there is no SSL connection to the server.
     */
    public final com.proxy.ssl.SslConfigSettings getSslConfig() {
        return this.sslConfig;
    }

    public final void setSslConfig(com.proxy.ssl.SslConfigSettings sslConfig) {
        this.sslConfig = sslConfig;
    }

    public final String toString() {
        // Gives null, not an empty string, when no start line is set; otherwise the start line, a
        // space, then the suites in Arrays.toString form such as [A, B].
        return this.startLine == null ? null : this.startLine + " " + Arrays.toString(this.cipherSuites);
    }
}
