package com.xk72.charles.model;

import java.util.EventListener;

/**
 * Receives add, remove and change notices for the node it is registered on.
 */
public interface ModelListener extends EventListener {
    /**
     * The event's source is this node, and its subject is the child concerned.
     */
    void modelChildAdded(final ModelEvent event);

    void modelChildRemoved(final ModelEvent event);

    void modelChanged(final ModelEvent event);
}
