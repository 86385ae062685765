/*
 * Synchronized set of integer ids with a blocking wait: callers add ids, remove them, or wait
 * until no positive id below a bound remains. Slots holding 0 count as free, so 0 cannot be stored
 * as a distinct id. removeId wakes the waiters and shrinks the used range.
 */
package com.proxy.http2;

public final class ProxyContext {

    /**
     * Starts at 64 slots and doubles when the used range is full; count covers the used range,
     * including freed zero slots inside it.
     */
    private int[] ids = new int[64];
    private int count = 0;

    /**
     * Reuses the first free slot, or the slot already holding an equal id, inside the used range,
     * so duplicates take one slot; otherwise it appends. Example: ids [5, 0, 9] with count 3, and
     * addId(7) stores 7 at index 1.
     */
    public final synchronized void addId(int id) {
        insertId: {
            for ( int i = 0; i < count; i++ ) {
                if ( this.ids[i] == 0 || this.ids[i] == id ) {
                    this.ids[i] = id;
                    break insertId;
                }
            }
            if ( count == this.ids.length ) {
                int[] dst = new int[ids.length << 1];
                System.arraycopy(ids, 0, dst, 0, ids.length);
                this.ids = dst;
            }
            this.ids[count] = id;
            count = count + 1;
        }
    }

    // Waits until no active ID is lower than the given ID.
    public final synchronized void awaitNoIdBelow(int minId) throws InterruptedException {
        // Loops on the condition, so each notifyAll from removeId makes it recheck.
        while ( hasIdBelow(minId) ) {
            this.wait();
        }
    }

    private boolean hasIdBelow(int minId) {
        boolean hasOlder = false;
        for ( int i = 0; i < count; i++ ) {
            int id = this.ids[i];
            // Freed zero slots and negative ids never block a waiter.
            if ( id > 0 && id < minId) {
                hasOlder = true;
                break;
            }
        }
        return hasOlder;
    }

    /**
     * Clears every slot equal to id, then trims trailing zeros. Example: [5, 0, 9] with count 3,
     * and removeId(9) leaves count 1.
     */
    public final synchronized void removeId(int id) {
        for ( int i = 0; i < count; i++ ) {
            if ( this.ids[i] == id ) {
                this.ids[i] = 0;
                this.notifyAll();
            }
        }
        while ( count > 0 && ids[count-1] == 0 ) {
            count--;
        }
    }
}
