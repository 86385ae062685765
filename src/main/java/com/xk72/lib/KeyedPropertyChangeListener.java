package com.xk72.lib;

import com.xk72.charles.config.AbstractConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * A property change listener that acts on one object, its key. The key is held weakly so the
 * configuration does not keep it alive.
 */
public abstract class KeyedPropertyChangeListener
    implements PropertyChangeListener
{
    private final AbstractConfiguration configuration;
    private final WeakReference<Object> keyedRef;

    protected KeyedPropertyChangeListener(AbstractConfiguration configuration, Object keyed) {
        this.configuration = configuration;
        // Only the key is held weakly; the configuration is held strongly, so this listener can
        // still remove itself from it.
        this.keyedRef = new WeakReference<Object>(keyed);
    }

    public final void propertyChange(PropertyChangeEvent evt)
    {
        Object keyed;
        // Read once into a local, so the key cannot be collected between the check and the call.
        if ((keyed = keyedRef.get()) != null) {
            keyedPropertyChange(keyed, evt);
        } else {
            // Removes this listener once the key has been collected, on the first event after. It
            // may have been added for all properties or for the one this event names.
            configuration.removePropertyChangeListener(this);
            if (evt.getPropertyName() != null) {
                configuration.removePropertyChangeListener(evt.getPropertyName(), this);
            }
        }
    }

    /**
     * The key is strongly held for the length of the call.
     */
    public abstract void keyedPropertyChange(Object keyed, PropertyChangeEvent evt);
}
