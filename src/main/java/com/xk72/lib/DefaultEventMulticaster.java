package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * Fires events straight away on the calling thread.
 */
public final class DefaultEventMulticaster
    implements EventMulticaster
{
    /**
     * Every listener has run by the time fire returns; an exception from one stops the rest.
     */
    public final void fire(EventObject event, EventDispatcher kind, List<? extends EventListener> listeners) {
        EventDispatchHelper.dispatch(event, kind, listeners);
    }
}
