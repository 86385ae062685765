/*
 * Buffer sizes derived from a 1500-byte MTU: MAX_SEGMENT_SIZE is 1448, and BUFFER_SIZE is twenty
 * segments, or 28960 bytes.
 */
package com.xk72.proxy.io;

public interface NetworkConstants {
	public static final int TCP_TIMESTAMP_OVERHEAD = 52;
	public static final int MTU = 1500;

	public static final int MAX_SEGMENT_SIZE = MTU - TCP_TIMESTAMP_OVERHEAD;
	public static final int BUFFER_SIZE = MAX_SEGMENT_SIZE * 20;

	public static final int PAYLOAD_SIZE = MAX_SEGMENT_SIZE;
}
