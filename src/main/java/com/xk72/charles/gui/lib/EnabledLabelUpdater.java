/*
 * Copies a Boolean property change onto the label's enabled state.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class EnabledLabelUpdater implements PropertyChangeListener {
    private EnableAwareJLabel label;

    EnabledLabelUpdater(EnableAwareJLabel l) {
        label = l;
    }

    public final void propertyChange(PropertyChangeEvent evt) {
        // Unboxing throws a NullPointerException if the event's new value is null.
        label.setEnabled((Boolean) evt.getNewValue());
    }
}
