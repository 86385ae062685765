package com.xk72.throttle;

import java.io.IOException;
import java.io.InputStream;

import com.xk72.proxy.io.PipeInputStream;
import com.xk72.throttle.LatentExecutor.FatalException;

final class ReadBuffer extends QueueEntry<ReadBuffer> implements Buffered {

	/** Pipe receiving the read data */
	private final PipeInputStream sink;

	/** Buffered data */
	private final byte[] buffer;

	/** Pending transfer count, or eof flag if < 0 */
	private int count = 0;

	public ReadBuffer(PipeInputStream sink) {
		// Same capacity as the pipe in ThrottledInputStream2; size() reports this fixed value
		// whatever was read.
		this.buffer = new byte[28960];
		this.sink = sink;
	}

	@Override
	public final int size() {
		return 28960;
	}

	@Override
	public final void clear() {
	}

	/**
	 * Fills target buffer from input-stream
	 * 
	 * @param in
	 *            Input stream
	 * @return Count of bytes read
	 * @throws IOException
	 */
	public final int fill(InputStream in) throws IOException {
		// At end of stream, read() gives -1 and it is kept in count; execute() then closes the
		// pipe writer.
		count = in.read(buffer);
		return count;
	}

	@Override
	public final void execute() throws FatalException {
		// Determine if source is exhausted
		if (count < 0) {
			sink.closeWriter();
			return;
		}

		// Flush
		if (count > 0) {
			// A zero-length read writes nothing to the pipe.
			try {
				sink.write(buffer, 0, count);

			} catch (IOException e) {
				throw new FatalException(e);
			}
		}
	}
}
