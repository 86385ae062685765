package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

final class EventDispatchHelper
{
    private EventDispatchHelper() {
    }

    /**
     * Sends the event to each listener in turn, on the calling thread. A null list means there are
     * no listeners.
     */
    static void dispatch(EventObject event, EventDispatcher kind, List<? extends EventListener> listeners)
    {
        if (listeners == null) {
            return;
        }

        // An exception from a listener ends the loop and reaches the caller, and later listeners
        // are not called.
        for (final EventListener listener : listeners) {
            kind.dispatch(listener, event);
        }
    }
}
