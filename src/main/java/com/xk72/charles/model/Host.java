package com.xk72.charles.model;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.net.Location;

import java.net.URL;

/**
 * Model node for one host, holding protocol, host name, port, a separate actual port, and optional
 * tunnel and HTTP/2 flags. Its helpers format these values as text, a URL or a Location.
 */
public class Host extends Path {

    private static final long serialVersionUID = 4684306040161133314L;

    private String protocol;
    private String hostName;
    private int port;
    /**
     * Stays -1 until set; toLocation uses this value rather than port, so a Location built before
     * it is set carries -1.
     */
    private int actualPort = -1;
    private Boolean tunnel;
    private Boolean http2;

    public static String formatHostUrl(Host source) {
        return source.getProtocol() +
            (Boolean.TRUE.equals(source.getTunnel()) ? ":tunnel" : "") +
            "://" + source.getHostName() +
            ":" + source.getPort();
    }

    public static String formatTransactionUrl(Transaction source) {
        return source.getProtocol() + 
        (Boolean.TRUE.equals(source.getTunnel()) ? ":tunnel" : "") +
        "://" + source.getHost() +
        ":" + source.getPort();
    }


    public String getProtocol() {
        return protocol;
    }
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHostName() {
        return hostName;
    }
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String toString() {
        if (hostName == null)
            return "<unknown>";

        return (protocol != null ? (protocol + "://") : "") + hostName + (port != -1 ? (":" + port) : "");
    }

    public URL toURL() {
        // Without a protocol no URL is built and null is returned.
        if (protocol != null) {
            return UrlUtil.createURL(protocol, hostName, port, "");
        }
        else
            return null;
    }

    public Location toLocation() {
        return new Location(protocol, hostName, getActualPort());
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getActualPort() {
        return actualPort;
    }

    public void setActualPort(int actualPort) {
        this.actualPort = actualPort;
    }

    public Boolean getTunnel() {
        return tunnel;
    }

    public void setTunnel(Boolean tunnel) {
        this.tunnel = tunnel;
    }

    public Boolean getHttp2() {
        return http2;
    }

    public void setHttp2(Boolean http2) {
        this.http2 = http2;
    }
}
