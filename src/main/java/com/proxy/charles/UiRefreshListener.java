/*
 * Any property change makes the owning ProxyManager reapply its external proxy settings; the event
 * itself is not read.
 */
package com.proxy.charles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class UiRefreshListener implements PropertyChangeListener {
    private ProxyManager owner;

    UiRefreshListener(ProxyManager owner) {
        this.owner = owner;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        this.owner.applyExternalProxy();
    }
}
