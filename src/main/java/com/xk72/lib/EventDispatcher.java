package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Delivers one event to one listener, by calling the listener method that suits the kind of event.
 */
public interface EventDispatcher
{
    /**
     * With DefaultEventMulticaster, this runs once per listener on the firing thread.
     */
    void dispatch(EventListener listener, EventObject event);
}
