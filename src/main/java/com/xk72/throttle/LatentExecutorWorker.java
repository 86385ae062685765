/*
 * Runs as the reading side of ThrottledInputStream2: it repeatedly takes a pooled ReadBuffer,
 * fills it from the source and submits it to the latent executor. The buffer is submitted even
 * when the fill hits end of stream, and then the loop stops. Cancellation, or an IOException
 * reported through the pipe, also stops it. An InterruptedIOException only sets a read deadline
 * and reading continues. markClosed runs on every exit.
 */
package com.xk72.throttle;

import java.io.IOException;
import java.io.InterruptedIOException;

final class LatentExecutorWorker implements Runnable {

  private ThrottledInputStream2 executor;

  LatentExecutorWorker(ThrottledInputStream2 executor) {
    this.executor = executor;
  }

  @Override
  public final void run() {
    try {
      while (true) {
        ReadBuffer f = executor.executor.obtainTask();
        try {
          int read = f.fill(executor.source);
          executor.executor.submit(f);
          if (read < 0) {
            break;
          }
        } catch (LatentExecutor.ExecutorCancelledException ex) {
          // cancelled: stop reading
          break;
        } catch (InterruptedIOException ex) {
          // interrupted: report it and keep reading
          executor.pipe.setReadDeadline();
        } catch (IOException ex) {
          // report the failure and stop reading
          executor.pipe.setError(ex);
          break;
        }
      }
    } finally {
      executor.markClosed();
    }
  }

}
