/*
 * Holds the reverse proxy list plus an on/off flag. Both setters store the new value first, then
 * report the old and new value through firePropertyChange, named active or reverseProxies.
 */
package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.AbstractConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The reverse proxies and whether they run.
 */
@XStreamAlias("reverseProxies")
public class ReverseProxiesTool$ReverseProxiesConfiguration extends AbstractConfiguration {
    private boolean active;
    /**
     * Empty by default, so a fresh configuration has no proxies.
     */
    private List<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> reverseProxies = new ArrayList<>();

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        boolean old = this.active;
        this.active = active;
        firePropertyChange("active", old, active);
    }

    public List<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> getReverseProxies() {
        // Returns the live list, so changes made to it bypass firePropertyChange.
        return reverseProxies;
    }

    public void setReverseProxies(List<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> reverseProxies) {
        List<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> old = this.reverseProxies;
        this.reverseProxies = reverseProxies;
        firePropertyChange("reverseProxies", old, reverseProxies);
    }
}
