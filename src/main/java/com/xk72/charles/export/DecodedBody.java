/*
 * Pairs body bytes with a flag saying whether they are compressed.
 */
package com.xk72.charles.export;

final class DecodedBody {
	byte[] bytes;
	boolean compressed;

	public DecodedBody(byte[] bytes, boolean compressed) {
		this.bytes = bytes;
		this.compressed = compressed;
	}
}
