package com.xk72.charles.gui.find;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the search executor's threads: daemon threads, so a running search never keeps the
 * application alive, at low priority, so searching does not slow the interface.
 */
final class CallerRunsRejectHandler implements ThreadFactory {

    /**
     * Numbers threads from 1 over the factory's lifetime, so threads are named Find-1, Find-2 and
     * so on.
     */
    private final AtomicInteger count = new AtomicInteger();

    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "Find-" + count.incrementAndGet());
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}
