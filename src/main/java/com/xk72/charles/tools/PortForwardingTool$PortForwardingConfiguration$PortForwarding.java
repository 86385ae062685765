/*
 * Holds one forwarding rule: a protocol type, a local start port with an optional end port, an
 * optional local listen address, a remote host and port, and an enabled flag. Entries start as
 * enabled TCP rules, are filled through plain setters, and toString renders them for display.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import com.xk72.charles.lib.EnableableItem;
import com.xk72.util.ConfigClassMarker;
import com.xk72.util.ObjectStoreMarker;
import com.xk72.util.PublicCloneable;

/**
 * XStream writes and reads this class under the element name forwardPort.
 */
@XStreamAlias("forwardPort")
@ConfigClassMarker
@ObjectStoreMarker
public class PortForwardingTool$PortForwardingConfiguration$PortForwarding implements EnableableItem, PublicCloneable {
    public static final String TCP = "TCP";
    public static final String UDP = "UDP";

    /**
     * Ports are boxed Integers so an unset port is null rather than zero; both the form and
     * toString test for null.
     */
    private Integer sourcePort;
    private Integer endPort;
    private Integer destPort;
    private String destHost;
    private String sourceAddress;
    /**
     * New entries default to TCP; the form can switch them to UDP.
     */
    private String type = TCP;
    private boolean enabled = true;

    @Override
    public PortForwardingTool$PortForwardingConfiguration$PortForwarding clone() {
        try {
            return (PortForwardingTool$PortForwardingConfiguration$PortForwarding)super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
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

    public Integer getEndPort() {
        return endPort;
    }

    public void setEndPort(Integer endPort) {
        this.endPort = endPort;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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
        // Builds address:start-end:host:port, leaving out any null part but keeping every colon.
        // For example, no address, ports 8000 to 8010, host h and port 80 give ":8000-8010:h:80",
        // while a fresh entry gives ":::".
        StringBuffer buf = new StringBuffer();
        if (sourceAddress != null) {
            buf.append(sourceAddress);
        }
        buf.append(':');
        if (sourcePort != null) {
            buf.append(sourcePort);
        }
        if (endPort != null) {
            buf.append('-');
            buf.append(endPort);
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
