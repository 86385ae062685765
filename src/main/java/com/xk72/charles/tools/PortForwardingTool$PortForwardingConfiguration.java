/*
 * Holds the list of port forwardings and a flag saying whether forwarding is switched on. Each
 * setter swaps one field, then passes the old and new value to firePropertyChange under that
 * field's name.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.AbstractConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The port forwardings and whether they run.
 */
@XStreamAlias("portForwarding")
public class PortForwardingTool$PortForwardingConfiguration extends AbstractConfiguration {
    private boolean active;
    /**
     * Starts as an empty list, so a new configuration has no forwardings rather than null.
     */
    private List<PortForwardingTool$PortForwardingConfiguration$PortForwarding> portForwardings = new ArrayList<>();

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        boolean old = this.active;
        this.active = active;
        firePropertyChange("active", old, active);
    }

    public List<PortForwardingTool$PortForwardingConfiguration$PortForwarding> getPortForwardings() {
        return portForwardings;
    }

    public void setPortForwardings(List<PortForwardingTool$PortForwardingConfiguration$PortForwarding> portForwardings) {
        List<PortForwardingTool$PortForwardingConfiguration$PortForwarding> old = this.portForwardings;
        // The given list is stored as it is, not copied.
        this.portForwardings = portForwardings;
        firePropertyChange("portForwardings", old, portForwardings);
    }
}
