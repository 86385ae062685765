/*
 * Holds a current latency value and fires a "tunnel" property change whenever it changes.
 * configure stores the range and chance; a chance of 100 stops the controller, and any other
 * chance picks a new value and submits updateTask to BackgroundExecutor unless an earlier
 * submission is still running. stop cancels that task and returns the value to 100.
 */
package com.xk72.throttle;

import com.xk72.util.BackgroundExecutor;

import java.beans.PropertyChangeSupport;
import java.util.Random;
import java.util.concurrent.Future;

/**
 * Latency controller.
 */
public final class LatencyController {

  private static long UPDATE_INTERVAL_MS = 10000;

  private final Random random = new Random();
  private int minLatency = 100, maxLatency = 100, latencyChance = 100;
  private volatile int currentLatency = 100;
  private Future<?> scheduled;

  private final Runnable updateTask = new IdleFlusher(this);

  private final PropertyChangeSupport changeSupport;

  public LatencyController(PropertyChangeSupport changeSupport) {
    this.changeSupport = changeSupport;
  }

  public final void configure(int minLatency, int maxLatency, int latencyChance) {
    this.minLatency = minLatency;
    this.maxLatency = maxLatency;
    this.latencyChance = latencyChance;
    // A chance of 100 means updateLatency could never leave 100, since nextInt(100) is at most 99.
    if (latencyChance == 100) {
      this.stop();
    } else {
      this.updateLatency();
      if (scheduled == null || scheduled.isDone()) {
        this.scheduled = BackgroundExecutor.submit(updateTask);
      }
    }
  }

  public final void stop() {
    if (scheduled != null && !scheduled.isDone()) {
      scheduled.cancel(true);
    }
    if (currentLatency < 100) {
      int oldLatency = currentLatency;
      currentLatency = 100;
      changeSupport.firePropertyChange("tunnel", oldLatency, 100);
    }
  }

  final void updateLatency() {
    int oldLatency = currentLatency;
    // nextInt(100) gives 0 to 99, so with latencyChance 30 about 70% of calls pick a new value and
    // the rest return to 100.
    if (random.nextInt(100) >= latencyChance) {
      if (minLatency >= maxLatency) {
        currentLatency = maxLatency;
      } else {
        // The bound includes both ends. With min 50 and max 80, the pick is 50 + nextInt(31), from
        // 50 to 80.
        currentLatency = minLatency + random.nextInt(1 + maxLatency - minLatency);
      }
    } else {
      currentLatency = 100;
    }
    int newLatency = currentLatency;
    if (oldLatency != newLatency) {
      changeSupport.firePropertyChange("tunnel", oldLatency, newLatency);
    }
  }

  public final int percentOfCurrent(int value) {
    // The result scales the value inversely to the current latency: with currentLatency 50, a
    // value of 200 gives 400.
    return value * 100 / currentLatency;
  }
}
