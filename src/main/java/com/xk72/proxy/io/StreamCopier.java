/*
 * Copies an input stream to an output stream on a background thread and lets other threads watch
 * its progress. start hands run to BackgroundExecutor. run then loops: it reads blocks of up to
 * BUFFER_SIZE, writes and flushes them, calls onBytesCopied and stamps lastActivity. The loop
 * stops at end of input, on stop, or on an IOException, which is kept for getError. The wait
 * methods poll lastActivity to judge when copying has gone quiet for IDLE_INTERVAL.
 */
package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.xk72.util.BackgroundExecutor;

/**
 * A simple stream copier class with a hook for each block of copied data.
 */
public class StreamCopier implements Runnable {
	private static final Logger logger = Logger.getLogger("com.xk72.proxy.io.StreamCopier");

	private static final int BUFFER_SIZE = NetworkConstants.BUFFER_SIZE;

	private final InputStream input;
	private final OutputStream output;

	/**
	 * These fields are written by the copy thread and read by callers on other threads.
	 */
	private volatile IOException error;
	private volatile int bytesCopied;
	private volatile boolean running;
	private volatile boolean finished;
	private volatile long lastActivity;

	public StreamCopier(InputStream input, OutputStream output) {
		this.input = input;
		this.output = output;
	}

	public final synchronized void start() {
		running = true;
		// finished is cleared before the task is queued, so isRunning reports true at once.
		finished = false;

		BackgroundExecutor.execute(this);
	}

	public void run() {
		try {
			if (logger.isLoggable(Level.FINEST))
				logger.finest(this + " starting");

			byte[] buf = new byte[BUFFER_SIZE];
			lastActivity = System.currentTimeMillis();

			for (bytesCopied = 0; running;) {
				int bytesRead;
				// The block is flushed when the read was short of a full buffer or nothing more is
				// waiting, so output goes out as soon as the input pauses. At EOF the
				// short-circuit skips available().
				boolean shouldFlush = (bytesRead = input.read(buf, 0,
						BUFFER_SIZE)) < BUFFER_SIZE || input.available() == 0;

				if (bytesRead < 0)
					break;

				if (logger.isLoggable(Level.FINEST))
					logger.finest(this + " READ: " + bytesRead + ": "
							+ new String(buf, 0, bytesRead));
				output.write(buf, 0, bytesRead);
				bytesCopied += bytesRead;

				if (shouldFlush)
					output.flush();

				// The hook gets the buffer, this block's byte count and the running total.
				onBytesCopied(buf, bytesRead, bytesCopied);
				lastActivity = System.currentTimeMillis();
			}
		} catch (IOException e) {
			error = e;
		} finally {
			// The flush in finally pushes out written data even when copying ended with an
			// exception. A failure of this flush is dropped.
			try {
				output.flush();
			} catch (IOException e) {
			}
		}

		// finished is set and waiters are woken under the monitor, so waitWhileActive sees the
		// change.
		synchronized (this) {
			running = false;
			finished = true;

			notifyAll();
			if (logger.isLoggable(Level.FINEST))
				logger.finest(this + " ended");
		}
	}

	public final void stop() {
		// The loop ends only after the current read returns; a blocked read is not interrupted.
		running = false;
	}

	private void waitWhileActive() throws InterruptedException {
		synchronized (this) {
			while (isRunning())
				wait();
		}
	}

	/**
	 * Sleeps in steps until the copier has been idle for IDLE_INTERVAL or has stopped, then
	 * returns the last activity time. For example, if the last activity was 100 ms ago, it sleeps
	 * 150 ms and checks again.
	 */
	public final long waitUntilIdle(long deadline) {
		try {
			long inactiveMillis;
			while (running
					&& (inactiveMillis = idleMillis()) < IDLE_INTERVAL)
				Thread.sleep(IDLE_INTERVAL - inactiveMillis);
		} catch (InterruptedException e) {
		}

		return lastActivity;
	}

	/**
	 * Waits first for activity at or after minActivityTime, then for an idle stretch of
	 * IDLE_INTERVAL. It returns at once if the copier isn't running or the thread is interrupted.
	 */
	public final void waitForActivity(long deadline, long minActivityTime) {
		try {
			while (running) {
				long inactiveMillis = idleMillis();
				if (lastActivity < minActivityTime) {
					Thread.sleep(IDLE_INTERVAL);
				} else if (inactiveMillis >= IDLE_INTERVAL) {
					/* Idle for the requisite time. */
					break;
				} else {
					/* Idle; not yet for the interval. */
					Thread.sleep(IDLE_INTERVAL - inactiveMillis);
				}
			}
		} catch (InterruptedException e) {
		}
	}

	private long idleMillis() {
		return System.currentTimeMillis() - lastActivity;
	}

	public final boolean isInactiveSince(long time) {
		return lastActivity <= time;
	}

	/**
	 * Subclass hook, called on the copy thread after each block is written.
	 */
	protected void onBytesCopied(byte[] b, int offset, int length) {
	}

	public final boolean isRunning() {
		return !finished;
	}

	public final IOException getError() {
		return error;
	}

	private int getBytesCopied() {
		return bytesCopied;
	}

	/**
	 * Milliseconds without activity that count as idle.
	 */
	private static final long IDLE_INTERVAL = 250;
}
