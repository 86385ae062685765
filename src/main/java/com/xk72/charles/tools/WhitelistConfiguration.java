package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

/**
 * Settings of the allow and block list tools: their locations and what happens to a rejected
 * request.
 */
@XStreamAlias("whitelist")
public class WhitelistConfiguration extends SelectedHostsToolConfiguration {

    /**
     * 0 drops the connection of a rejected request, 1 answers it with an error response.
     */
    private int action;

    public int getAction() {
        return action;
    }

    /**
     * No range check: any int is stored and reported to property listeners along with its previous
     * value.
     */
    public void setAction(int action) {
        int old = this.action;
        this.action = action;
        firePropertyChange("action", old, action);
    }
}
