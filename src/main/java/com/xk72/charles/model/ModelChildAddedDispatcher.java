package com.xk72.charles.model;

import com.xk72.lib.EventDispatcher;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Casts both arguments, so it must only receive ModelListener instances and ModelEvent
 * events.
 */
final class ModelChildAddedDispatcher implements EventDispatcher {

    @Override
    public final void dispatch(EventListener listener, EventObject e) {   
        ((ModelListener)listener).modelChildAdded((ModelEvent) e);
    }
}
