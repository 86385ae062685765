package com.xk72.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared pool of daemon threads for background work, plus one timer for delayed and repeating
 * tasks. The application starts it at launch and shuts it down on exit; work handed in before
 * start, or by tools running without the application, starts it on demand.
 */
public final class BackgroundExecutor {

    private static final Logger LOG = Logger.getLogger(BackgroundExecutor.class.getName());

    /** How long shutdown waits for running tasks before leaving them to die with the VM. */
    private static final long SHUTDOWN_WAIT_MILLIS = 5000L;

    /**
     * Guarded by the class lock. Null before start and after shutdown.
     */
    private static ExecutorService executor;
    private static Timer timer;

    private BackgroundExecutor() {
    }

    public static synchronized void start() {
        if (executor == null) {
            // A cached pool creates threads on demand with no upper bound.
            executor = Executors.newCachedThreadPool(new DaemonThreadFactory());
        }
        if (timer == null) {
            // A daemon timer never keeps the VM running.
            timer = new Timer("Background Timer", true);
        }
    }

    /**
     * Cancels scheduled tasks, refuses new work and waits a short while for running tasks.
     */
    public static void shutdown() {
        // The pool is swapped out under the lock but waited on outside it, so callers are not
        // blocked for up to 5 s. Work handed in later starts a new pool.
        ExecutorService pool;
        synchronized (BackgroundExecutor.class) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            pool = executor;
            executor = null;
        }
        if (pool != null) {
            pool.shutdown();
            try {
                if (!pool.awaitTermination(SHUTDOWN_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                    LOG.fine("Background tasks still running at shutdown");
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void execute(Runnable task) {
        executor().execute(task);
    }

    public static Future<?> submit(Runnable task) {
        return executor().submit(task);
    }

    public static <T> Future<T> submit(Callable<T> task) {
        return executor().submit(task);
    }

    /**
     * Runs the task once after the delay. The task can be cancelled through its own cancel().
     */
    public static void schedule(TimerTask task, long delayMillis) {
        // A Timer runs all tasks on one thread, so a slow task delays the others. A TimerTask can
        // be scheduled only once.
        timer().schedule(task, delayMillis);
    }

    /**
     * Runs the task after the delay and then every period milliseconds until it is cancelled.
     */
    public static void schedule(TimerTask task, long delayMillis, long periodMillis) {
        timer().schedule(task, delayMillis, periodMillis);
    }

    /**
     * Starts on demand, including after shutdown.
     */
    private static synchronized ExecutorService executor() {
        if (executor == null) {
            start();
        }
        return executor;
    }

    private static synchronized Timer timer() {
        if (timer == null) {
            start();
        }
        return timer;
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Background-" + count.incrementAndGet());
            t.setDaemon(true);
            // Reaches only tasks given to execute(). submit() keeps exceptions in its Future.
            t.setUncaughtExceptionHandler((thread, e) -> LOG.log(Level.WARNING, "Uncaught exception in " + thread.getName(), e));
            return t;
        }
    }
}
