/*
 * Wraps an event, a dispatcher and a listener list into a Runnable, so delivering them through
 * EventDispatchHelper.dispatch can be handed to any code that runs Runnables; toString identifies
 * the event by its source.
 */
package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

final class CertificateStoreCallback
    implements Runnable 
{
    private final EventObject event;
    private final EventDispatcher kind;
    private final List<? extends EventListener> listeners;
    
    public CertificateStoreCallback(EventObject event, EventDispatcher kind, List<? extends EventListener>listeners) {
        this.event = event;
        this.kind = kind;
        this.listeners = listeners;
    }
    
    public final void run() {
        EventDispatchHelper.dispatch(event, kind, listeners);
    }
    
    public final String toString() {
        return "event from " + event.getSource();
    }
}
