package com.xk72.throttle;

import java.io.IOException;
import java.io.OutputStream;

import com.xk72.throttle.LatencyOutputStream.Action;
import com.xk72.throttle.LatentExecutor.FatalException;

/**
 * One deferred byte write, buffer write or flush on the wrapped stream, carried out later by
 * execute().
 */
final class PendingWrite extends QueueEntry<PendingWrite> implements Buffered {

	/** Wrapped output stream */
	private final OutputStream output;

	/** Scheduled action type */
	private LatencyOutputStream.Action action;

	/** The action's main parameter */
	private int pendingValue;

	/** Optional buffered data (reused between writes) */
	private byte[] buffer;

	public PendingWrite(OutputStream output) {
		this.output = output;
	}

	@Override
	public final int size() {
		// After a buffer write, the kept array counts here until clear(), even for a later byte or
		// flush.
		if (buffer == null)
			return 1; // Byte/flush takes 1 unit in queue

		else
			return buffer.length;
	}

	@Override
	public final void clear() {
		// Release the buffer for garbage collection
		buffer = null;
	}

	@Override
	public final void execute() throws FatalException
	{
		try {
			switch (action) {
			case BYTE:
				output.write(pendingValue);
				break;
			case BUFFER:
				output.write(buffer, 0, pendingValue);
				break;
			case FLUSH:
				output.flush();
				break;
			default:
				break;
			}
		} catch (IOException e) {
			// I/O failures surface as FatalException, the only checked type execute() may throw.
			throw new FatalException(e);
		}
	}

	/**
	 * Schedules a flush of the output
	 */
	public final void scheduleFlush() {
		this.action = Action.FLUSH;
	}

	/**
	 * Schedules a single byte write to output
	 *
	 * @param b
	 *            Data byte
	 */
	public final void scheduleByte(int b) {
		this.action = Action.BYTE;
		this.pendingValue = b;
	}

	/**
	 * Schedules a byte buffer write
	 *
	 * @param b
	 *            Data
	 * @param off
	 *            Offset
	 * @param len
	 *            Length
	 */
	public final void scheduleBuffer(byte b[], int off, int len) {
		this.action = Action.BUFFER;
		this.pendingValue = len;

		// The array is reused and only grown, so its length can exceed the pending length.
		if (buffer == null || buffer.length < len)
			buffer = new byte[len];

		// Copying here lets the caller reuse b as soon as this returns.
		System.arraycopy(b, off, buffer, 0, len);
	}
}
