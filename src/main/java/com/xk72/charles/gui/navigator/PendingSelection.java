/*
 * Task that remembers one item whose selection could not yet be made and retries it on each
 * execute, forgetting it once the navigator's select succeeds.
 */
package com.xk72.charles.gui.navigator;

public final class PendingSelection<T> implements NavigatorTask<T>
{
    private final Navigator<T> navigator;
    /**
     * Volatile, so an item set on one thread is seen by execute on another; null means nothing is
     * pending.
     */
    private volatile T pendingItem = null;

    public PendingSelection(Navigator<T> navigator)
    {
        this.navigator = navigator;
    }

    public final void setItem(T item)
    {
        this.pendingItem = item;
    }

    @Override
    public final void cancel()
    {
    }

    @Override
    public final void execute()
    {
        if (pendingItem != null)
        {
            if (navigator.select(pendingItem))
            {
                // When select returns false, the item stays pending and the next execute tries
                // again.
                pendingItem = null;
            }
        }
    }
}
