/*
 * Calls refreshAccessControl on the owning ProxyManager for every property change it receives,
 * ignoring the event's name and values.
 */
package com.proxy.charles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ProxyStateListener implements PropertyChangeListener {
    private ProxyManager owner;

    ProxyStateListener(ProxyManager owner) {
        this.owner = owner;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        this.owner.refreshAccessControl();
    }
}
