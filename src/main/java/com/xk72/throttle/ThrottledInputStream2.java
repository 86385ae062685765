/*
 * Serves every read from an in-memory pipe. A LatentExecutor, gated by the Throttle, queues
 * ReadBuffer entries, each of which writes its chunk into that pipe when executed. The constructor
 * starts a background LatentExecutorWorker for this stream at once. close closes the source, waits
 * until markClosed clears open, waits for the executor to go idle, then cancels it and closes the
 * pipe's writer.
 */
package com.xk72.throttle;

import java.io.IOException;
import java.io.InputStream;

import com.xk72.proxy.io.PipeInputStream;
import com.xk72.util.BackgroundExecutor;

public final class ThrottledInputStream2 extends InputStream {

	/** Wrapped input stream */
	final InputStream source;

	final LatentExecutor<ReadBuffer> executor;

	final PipeInputStream pipe = new PipeInputStream(28960);

	/** True if stream is open */
	private volatile boolean open = true;

	/** Flusher runnable */
	private final Runnable pumpTask = new LatentExecutorWorker(this);

	/** Capacity passed to the executor */
	private final static int bufferSize = 3706880;

	public ThrottledInputStream2(Throttle throttle, InputStream source) {
		this.source = source;
		// Each ReadBuffer the executor creates writes into this stream's pipe.
		this.executor = new LatentExecutor<ReadBuffer>(throttle, () -> {
			return new ReadBuffer(pipe);
		}, bufferSize);

		BackgroundExecutor.submit(pumpTask);
	}

	@Override
	public final int read() throws IOException {
		return pipe.read();
	}

	@Override
	public final int read(byte b[]) throws IOException {
		return pipe.read(b, 0, b.length);
	}

	@Override
	public final int read(byte b[], int off, int len) throws IOException {
		return pipe.read(b, off, len);
	}

	@Override
	public final int available() {
		return pipe.available();
	}

	@Override
	public final void close() throws IOException {

		// Close source first
		source.close();

		try {
			// Wait until flusher drains buffer and dies
			synchronized (this) {
				// Loops to absorb spurious wakeups, because only markClosed clears open.
				while (open)
					this.wait();
			}

			// If interrupted while waiting, closing skips ahead to cancel.
			executor.awaitIdle();

		} catch (InterruptedException e) {
			// Continue closing
		}

		// Clear out remaining tasks
		executor.cancel();
		pipe.closeWriter();
	}

	@Override
	public final boolean markSupported() {
		return false;
	}

	public final boolean isOpen() {
		return open;
	}

	/**
	 * Synchronized on the same monitor that close waits on, so this notify cannot slip in between
	 * close's check of open and its wait.
	 */
	final synchronized void markClosed() {
		open = false;
		this.notifyAll();
	}

}
