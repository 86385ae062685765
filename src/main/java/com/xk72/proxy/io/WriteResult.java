package com.xk72.proxy.io;

import com.xk72.proxy.Fields;

/**
 * What writing a header block produced: the header as it was sent and its size in bytes.
 */
public final class WriteResult {
	private final Fields header;
	/**
	 * The byte count of the header block as sent, including the blank line that ends it.
	 */
	private final int size;

	public WriteResult(Fields header, int size) {
		this.header = header;
		this.size = size;
	}

	public final Fields getHeader() {
		return header;
	}

	public final int getSize() {
		return size;
	}
}
