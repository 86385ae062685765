/*
 * Wraps an OutputStream so that writes and flushes can be held back by a Throttle's pending delay.
 * Each call asks the LatentExecutor for a task. It gets null only when no queued work is running
 * and no delay is pending, and then writes straight to the wrapped stream. Otherwise the byte,
 * buffer or flush goes into a pooled PendingWrite and is queued, so it runs after the writes
 * queued before it. close waits for the queue to drain, cancels the executor and then closes the
 * wrapped stream.
 */
package com.xk72.throttle;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A latency-simulating OutputStream implementation which injects delays into writes.
 */
public final class LatencyOutputStream extends OutputStream {

  private static final int MAX_QUEUED_BYTES = 3706880;

  private final OutputStream out;
  private final LatentExecutor<PendingWrite> executor;

  /**
   * if we've been flushed since the last write()
   */
  private boolean flushed = false;

  public LatencyOutputStream(Throttle servicer, OutputStream out) {
    this.out = out;
    // The factory binds each new PendingWrite to the wrapped stream. MAX_QUEUED_BYTES caps queued
    // plus pooled bytes, and submit blocks while the cap would be exceeded.
    this.executor = new LatentExecutor<PendingWrite>(servicer, () -> new PendingWrite(out), MAX_QUEUED_BYTES);
  }

  @Override
  public final void write(int b) throws IOException {
    flushed = false;
    PendingWrite write = executor.tryObtainTask();
    if (write == null) {
      out.write(b);
    } else {
      write.scheduleByte(b);
      try {
        executor.submit(write);
      } catch (LatentExecutor.ExecutorCancelledException ex) {
        // A cancelled executor shows up as an IOException whose cause is the failure that
        // cancelled it, which is null after a plain cancel.
        throw new IOException(ex.getCause());
      }
    }
  }

  @Override
  public final void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  @Override
  public final void write(byte[] b, int off, int len) throws IOException {
    flushed = false;
    PendingWrite write = executor.tryObtainTask();
    if (write == null) {
      out.write(b, off, len);
    } else {
      write.scheduleBuffer(b, off, len);
      try {
        executor.submit(write);
      } catch (LatentExecutor.ExecutorCancelledException ex) {
        throw new IOException(ex.getCause());
      }
    }
  }

  @Override
  public final void flush() throws IOException {
    // Repeated flushes with no write in between are handled once; every write clears the flag.
    if (!flushed) {
      flushed = true;
      PendingWrite write = executor.tryObtainTask();
      if (write == null) {
        out.flush();
      } else {
        write.scheduleFlush();
        try {
          executor.submit(write);
        } catch (LatentExecutor.ExecutorCancelledException ex) {
          throw new IOException(ex.getCause());
        }
      }
    }
  }

  @Override
  public final void close() throws IOException {
    try {
      // An interrupt only ends the wait early; cancel and close still follow, and queued work that
      // has not started is dropped.
      executor.awaitIdle();
    } catch (InterruptedException ex) {
    }
    executor.cancel();
    out.close();
  }

  /**
   * kind of deferred write a PendingWrite carries
   */
  enum Action {
    BYTE,
    BUFFER,
    FLUSH
  }

}
