/*
 * Forwards property changes to a listener it holds only weakly, so registering this wrapper on a
 * configuration does not keep that listener alive. Once the listener has been collected, the next
 * event removes the wrapper from the configuration instead.
 */
package com.xk72.lib;

import com.xk72.charles.config.AbstractConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

public final class WeakPropertyChangeListener
    implements PropertyChangeListener
{
    private final AbstractConfiguration configuration;
    private final WeakReference<PropertyChangeListener> listenerRef;
    
    public WeakPropertyChangeListener(AbstractConfiguration configuration, PropertyChangeListener listener) {
        this.configuration = configuration;
        this.listenerRef = new WeakReference<PropertyChangeListener>(listener);
    }

    public final void propertyChange(PropertyChangeEvent evt)
    {
        PropertyChangeListener listener;
        if ((listener = listenerRef.get()) != null) {
            listener.propertyChange(evt);
        } else {
            configuration.removePropertyChangeListener(this);
        }
    }
}
