/*
 * Delivers an event to a listener as a modelChanged call, casting both; other types throw
 * ClassCastException.
 */
package com.xk72.charles.model;

import com.xk72.lib.EventDispatcher;

import java.util.EventListener;
import java.util.EventObject;

final class ModelChangedDispatcher implements EventDispatcher {

    @Override
    public final void dispatch(final EventListener listener, final EventObject event) {
        ((ModelListener)listener).modelChanged((ModelEvent)event);
    }

}
