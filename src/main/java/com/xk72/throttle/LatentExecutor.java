package com.xk72.throttle;

import com.xk72.util.BackgroundExecutor;

/**
 * Runs tasks in submission order, postponing them by a Throttle's pending delay, and keeps
 * a pool of reusable task objects.
 */
public final class LatentExecutor<T extends QueueEntry<T>> implements Runnable {

  private static final int MAX_POOL_SIZE = 256;

  /**
   * the optional Throttle whose pending delay postpones our tasks
   */
  private final Throttle rateLimiter;
  private final TaskFactory<T> factory;

  /**
   * pool of reusable task objects, linked through their `next` var
   */
  private T freeList;
  /**
   * poolBytes is the total weight of pooled objects. Together with pendingBytes it is held within
   * maxBytes.
   */
  private int poolSize = 0, poolBytes = 0;

  /**
   * the queue. this uses the entries' `next` var to link in simplest-possible fashion
   */
  private T queueHead, queueTail;
  /**
   * total weight of the queued tasks; reset to 0 when cancelled
   */
  private int pendingBytes = 0;
  private boolean running = false;

  /**
   * whether we've been cancelled
   */
  private volatile boolean cancelled = false;
  /**
   * Cause of the FatalException that cancelled us; submit passes it on.
   */
  private volatile Throwable failure;
  private final int maxBytes;

  /**
   * No byte limit.
   */
  private LatentExecutor(Throttle rateLimiter, TaskFactory<T> factory) {
    this(rateLimiter, factory, Integer.MAX_VALUE);
  }

  public LatentExecutor(Throttle rateLimiter, TaskFactory<T> factory, int maxBytes) {
    this.rateLimiter = rateLimiter;
    this.factory = factory;
    this.maxBytes = maxBytes;
  }

  /**
   * mark as cancelled: queued tasks are dropped and later submits throw
   */
  public final void cancel() {
    cancelled = true;
  }

  private boolean isCancelled() {
    return cancelled;
  }

  private Throwable getFailure() {
    return failure;
  }

  private synchronized boolean isRunning() {
    return running;
  }

  /**
   * wait until no queued work is running.
   *
   * @throws InterruptedException if interrupted while waiting
   */
  public final synchronized void awaitIdle() throws InterruptedException {
    while (running) {
      wait();
    }
  }

  /**
   * obtain a task object if the queue is running or the rate-limiter has a pending delay, else null
   * so the caller can do the work directly.
   */
  public final synchronized T tryObtainTask() {
    // Null tells the caller it may do the work directly: nothing is queued and no delay is
    // pending.
    return (isRunning() || (rateLimiter == null ? 0 : rateLimiter.pendingDelay()) > 0)
        ? obtainTask()
        : null;
  }

  /**
   * obtain a task object
   */
  public final synchronized T obtainTask() {
    T obj;
    // An empty pool falls back to the factory. A pooled task is unlinked and its weight taken off
    // poolBytes.
    if (freeList == null) {
      obj = factory.createTask();
    } else {
      obj = freeList;
      freeList = obj.next;
      obj.next = null;
      --poolSize;
      poolBytes -= obj.weight;
    }
    return obj;
  }

  /**
   * put one of our request objects back in the pool
   */
  private synchronized void recycle(T obj) {
    // Past MAX_POOL_SIZE the object is dropped. If pooled plus queued bytes would pass maxBytes, a
    // Buffered object is cleared and retried at its new size(); others are dropped. Example: max
    // 1000, pool 600, pending 300, weight 200 gives 1100, so clear it; a size of 50 then fits at
    // 950.
    if (poolSize < MAX_POOL_SIZE) {
      int objSize = obj.weight;
      if (poolBytes + objSize + pendingBytes > maxBytes) {
        if (obj instanceof Buffered) {
          ((Buffered)obj).clear();
          objSize = ((Buffered)obj).size();
          if (poolBytes + objSize + pendingBytes > maxBytes) {
            return;
          }
        } else {
          return;
        }
      }
      ++poolSize;
      poolBytes += objSize;
      // A timestamp of -1 marks a pooled object, and weight becomes its pooled size.
      obj.timestamp = -1;
      obj.weight = objSize;
      obj.next = freeList;
      freeList = obj;
    }
  }

  /**
   * submit a task: it runs at once, or is queued if the queue is running or a delay is pending.
   *
   * @throws LatentExecutor.ExecutorCancelledException if we are cancelled; its cause is the failure
   *     that cancelled us, if any
   */
  public final void submit(T buf) throws ExecutorCancelledException {
    if (cancelled) {
      throw new ExecutorCancelledException(failure);
    }
    long toDelay = rateLimiter == null ? 0 : rateLimiter.pendingDelay();
    // While running, even a task with no delay is queued, so it runs after earlier tasks.
    if (isRunning() || toDelay > 0) {
      enqueueDelayed(buf, toDelay);
    } else {
      execute(buf);
    }
  }

  /**
   * execute a task from the current context, reporting errors and returning the object to the pool
   * after completion.
   */
  private void execute(T task) {
    try {
      // Only FatalException cancels. Other runtime exceptions reach the caller, but the task is
      // still recycled.
      task.execute();
    } catch (FatalException ex) {
      // fatal error: cancel and keep the cause
      cancelled = true;
      failure = ex.getCause();
    } finally {
      recycle(task);
    }
  }

  private synchronized void enqueueDelayed(T task, long toDelay) {
    // link into queue with the time it is due
    task.timestamp = System.currentTimeMillis() + toDelay;
    task.next = null;
    task.weight = task instanceof Buffered ? ((Buffered)task).size() : 1;
    // if the queue holds too many bytes, wait for it to drain
    try {
      // The submitter blocks on this monitor while the queue would pass maxBytes. An empty queue
      // always accepts, so a single task over maxBytes still goes in. An interrupt ends the wait
      // and the task is queued anyway.
      while (pendingBytes > 0 && pendingBytes + task.weight > maxBytes) {
        wait();
      }
    } catch (InterruptedException ignored) {
    }
    pendingBytes += task.weight;
    if (queueTail == null) {
      queueHead = task;
    } else {
      queueTail.next = task;
    }
    queueTail = task;
    // if we're not cancelled and if nobody's running, make it so
    if (!cancelled && !running) {
      running = true;
      BackgroundExecutor.execute(this);
    }
  }

  /**
   * dequeue the next item, if any
   */
  private synchronized T dequeue() {
    T obj = queueHead;
    if (obj != null) {
      queueHead = obj.next;
      obj.next = null;
      pendingBytes -= obj.weight;
    }
    // An emptied queue clears the tail too, so the next enqueue sets the head.
    if (queueHead == null) {
      queueTail = null;
    }
    return obj;
  }

  @Override
  public final void run() {
    try {
      while (!cancelled) {
        T task = dequeue();
        if (task == null) {
          break;
        }
        // Tasks run in queue order, each after sleeping until its own due time.
        long toDelay = task.timestamp - System.currentTimeMillis();
        if (toDelay > 0) {
          try {
            Thread.sleep(toDelay);
          } catch (InterruptedException ignored) {
          }
        }
        // re-check cancellation after sleeping
        if (!cancelled) {
          execute(task);
        }
      }
    } finally {
      // On cancel, queued tasks are discarded, not recycled.
      if (cancelled) {
        queueHead = queueTail = null;
        pendingBytes = 0;
      }
      // set running false as the final thing, so submitters queue behind the work still in progress
      synchronized (this) {
        running = false;
        // tell awaitIdle that we're done
        notifyAll();
      }
    }
  }

  /**
   * thrown by a task whose work failed for good; the executor cancels itself and keeps the cause
   */
  public static final class FatalException extends Exception {
    public FatalException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * thrown on submit after the executor was cancelled; the cause is the failure that cancelled it,
   * if any
   */
  public static final class ExecutorCancelledException extends Exception {
    public ExecutorCancelledException(Throwable cause) {
      super(cause);
    }
  }
}
