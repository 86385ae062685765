/*
 * Line-oriented reading with push-back. In CountingLineInputStream, readLine returns a line
 * without its ending, while readRawLine keeps it.
 */
package com.xk72.proxy.io;

import java.io.IOException;

public interface HttpExchange {
	public String readLine() throws IOException;

	public String readRawLine() throws IOException;

	public int read() throws IOException;

	public int read(byte b[], int off, int len) throws IOException;

	public void unread(int ch) throws IOException;

	public void unread(byte[] b, int offset, int length) throws IOException;
}
