package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A request or response paused at a breakpoint. The proxy thread waits on this object until it is
 * decided; whoever decides sets skipped or aborted first, then setDecided, which calls notifyAll
 * while holding its lock. Listeners hear once the hit is decided.
 */
public class BreakpointHit {

    /**
     * These are the values of direction. toString treats anything other than 1 as a response.
     */
    public static final int REQUEST = 1;
    public static final int RESPONSE = 2;

    private final Transaction transaction;
    private final int direction;
    /**
     * Volatile so the waiting proxy thread sees flags written by the deciding thread without
     * taking the lock.
     */
    private volatile boolean decided;
    private volatile boolean skipped;
    private volatile boolean aborted;
    /**
     * Copy-on-write so listeners can be added or removed while setDecided walks the list.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    /**
     * @param direction 1 for a request, 2 for a response
     */
    public BreakpointHit(Transaction transaction, int direction) {
        this.transaction = transaction;
        this.direction = direction;
    }

    /**
     * The copy of the message the user edits; its edits are applied when the hit is executed.
     */
    public Transaction getTransaction() {
        return transaction;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isDecided() {
        return decided;
    }

    /**
     * Listeners hear only the change from undecided to decided, never a repeat or a reset, and
     * they run while the lock is held. Waiting threads are woken on every call.
     */
    public synchronized void setDecided(boolean decided) {
        final boolean changed = decided && !this.decided;
        this.decided = decided;
        if (changed) {
            final ChangeEvent event = new ChangeEvent(this);
            for (ChangeListener l : listeners) {
                l.stateChanged(event);
            }
        }
        notifyAll();
    }

    /**
     * Skipped: the message goes on unchanged.
     */
    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    /**
     * Aborted: the message fails and goes no further.
     */
    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public void addListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeListener(ChangeListener l) {
        listeners.remove(l);
    }

    /**
     * Whether the paused message declares its content type: only a response carries the type its
     * icon is chosen by.
     */
    public boolean hasMimeType() {
        return direction == RESPONSE && ContentTypeUtils.getContentType(transaction.getResponseHeader()) != null;
    }

    public Transaction getContent() {
        return transaction;
    }

    @Override
    public String toString() {
        return (direction == REQUEST ? "Request: " : "Response: ") + transaction;
    }
}
