/*
 * Settings for a single reverse proxy: a local port and optional local bind address forwarded to a
 * remote host and port, plus flags for redirect rewriting, keeping the Host header and being
 * enabled. The XStream alias "reverseProxy" names it in serialized form. Ports and hosts stay null
 * until set; the helper methods supply a free local port and a default remote port of 80.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.EnableableItem;
import com.xk72.util.ConfigClassMarker;
import com.xk72.util.ObjectStoreMarker;
import com.xk72.util.PublicCloneable;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;

@XStreamAlias("reverseProxy")
@ConfigClassMarker
@ObjectStoreMarker
public class ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy implements EnableableItem, PublicCloneable {
    private static final int DEFAULT_DEST_PORT = 80;

    private Integer sourcePort;
    private Integer destPort;
    private String destHost;
    private String sourceAddress;
    /**
     * New entries rewrite redirects and are enabled; preserveHostHeader defaults to false.
     */
    private boolean rewriteRedirects = true;
    private boolean preserveHostHeader;
    private boolean enabled = true;

    @Override
    public ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy clone() {
        try {
            return (ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /** Picks a currently free local port by briefly binding an ephemeral server socket. */
    public void setAvailableSourcePort() {
        // Port 0 lets the operating system choose a free port. The socket closes when the try
        // block ends, so the port is free but not reserved. On IOException the port keeps its
        // previous value, which is null for a fresh entry.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            setSourcePort(serverSocket.getLocalPort());
        } catch (IOException e) {
            ReverseProxiesTool.logger.log(Level.WARNING, e.toString(), e);
        }
    }

    public void setDefaultDestPort() {
        setDestPort(DEFAULT_DEST_PORT);
    }

    /**
     * The table uses this so that an unset destination still shows a port.
     */
    public int getDestPortOrDefault() {
        return destPort != null ? destPort : DEFAULT_DEST_PORT;
    }

    public String getDestHost() {
        return destHost;
    }

    public void setDestHost(String destHost) {
        this.destHost = destHost;
    }

    public Integer getDestPort() {
        return destPort;
    }

    public void setDestPort(Integer destPort) {
        this.destPort = destPort;
    }

    public Integer getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(Integer sourcePort) {
        this.sourcePort = sourcePort;
    }

    public boolean isRewriteRedirects() {
        return rewriteRedirects;
    }

    public void setRewriteRedirects(boolean rewriteRedirects) {
        this.rewriteRedirects = rewriteRedirects;
    }

    @Deprecated
    public void setDontRewriteHostHeader(boolean dontRewriteHostHeader) {
        setPreserveHostHeader(dontRewriteHostHeader);
        setRewriteRedirects(!dontRewriteHostHeader);
    }

    public boolean isPreserveHostHeader() {
        return preserveHostHeader;
    }

    public void setPreserveHostHeader(boolean preserveHostHeader) {
        this.preserveHostHeader = preserveHostHeader;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (sourceAddress != null) {
            buf.append(sourceAddress);
        }
        buf.append(':');
        if (sourcePort != null) {
            buf.append(sourcePort);
        }
        buf.append(':');
        if (destHost != null) {
            buf.append(destHost);
        }
        buf.append(':');
        if (destPort != null) {
            buf.append(destPort);
        }
        return buf.toString();
    }
}
