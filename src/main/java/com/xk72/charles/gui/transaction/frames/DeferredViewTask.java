/*
 * Runs after the splash: it resets the timer, takes and clears the shared pending value and
 * holder, then replays show on that holder.
 */
package com.xk72.charles.gui.transaction.frames;

final class DeferredViewTask implements Runnable {

    private DeferredViewHolder owner;

    DeferredViewTask(final DeferredViewHolder owner) {
    }

    @Override
    public final void run() {
        // Resetting the time before show makes the replayed call display directly instead of
        // starting another splash.
        DeferredViewHolder.lastUpdateTime = System.currentTimeMillis();
        final Object current = DeferredViewHolder.pendingValue;
        final DeferredViewHolder frame = DeferredViewHolder.pendingHolder;
        DeferredViewHolder.pendingValue = null;
        DeferredViewHolder.pendingHolder = null;

        frame.show(current);
    }
}
