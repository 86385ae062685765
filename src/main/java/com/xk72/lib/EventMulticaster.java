/*
 * Fires one event at a listener list through a dispatcher; implementations choose the thread.
 */
package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

public interface EventMulticaster
{
    void fire(EventObject event, EventDispatcher kind, List<? extends EventListener> listeners);
}
