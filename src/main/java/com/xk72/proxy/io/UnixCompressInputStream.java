package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes data in the Unix "compress" (.Z, LZW) format, as used by the "compress" content
 * encoding. The header is read by the first read.
 */
public final class UnixCompressInputStream extends InputStream {

	private static final int MAGIC_1 = 0x1F;
	private static final int MAGIC_2 = 0x9D;
	private static final int MAX_BITS_MASK = 0x1F;
	private static final int BLOCK_MODE_MASK = 0x80;
	private static final int INIT_BITS = 9;
	private static final int CLEAR = 256;

	private final InputStream in;

	private boolean headerRead;
	private boolean blockMode;
	private int maxBits;

	private int[] prefixes;
	private byte[] characters;
	private int tableSize;
	private int codeBits;
	private int previousCode = -1;

	/**
	 * "compress" writes codes in groups of eight; when the code width changes, the rest of the
	 * group is padding and is skipped.
	 */
	private long codesRead;

	private int bitBuffer;
	private int bitCount;

	/**
	 * The expansion of the last code, taken from the end.
	 */
	private byte[] stack;
	private int stackTop;

	private boolean eof;

	public UnixCompressInputStream(InputStream in) {
		this.in = in;
	}

	private void readHeader() throws IOException {
		headerRead = true;
		final int m1 = in.read();
		final int m2 = in.read();
		final int flags = in.read();
		if (m1 != MAGIC_1 || m2 != MAGIC_2 || flags < 0)
			throw new IOException("Not in compress format");

		// The low five bits give the largest code width and bit 7 gives block mode; for example,
		// 0x90 means 16-bit codes in block mode.
		maxBits = flags & MAX_BITS_MASK;
		blockMode = (flags & BLOCK_MODE_MASK) != 0;
		// Widths above 16 are refused, which caps each table at 65536 entries.
		if (maxBits < INIT_BITS || maxBits > 16)
			throw new IOException("Unsupported compress code size " + maxBits);

		prefixes = new int[1 << maxBits];
		characters = new byte[1 << maxBits];
		stack = new byte[1 << maxBits];
		stackTop = stack.length;
		// Codes 0 to 255 are the single bytes; a prefix of -1 marks the root of a chain.
		for (int i = 0; i < 256; i++) {
			prefixes[i] = -1;
			characters[i] = (byte) i;
		}
		resetTable();
	}

	private void resetTable() {
		// In block mode code 256 is CLEAR, so new entries start at 257.
		tableSize = blockMode ? CLEAR + 1 : CLEAR;
		codeBits = INIT_BITS;
		previousCode = -1;
	}

	private int readCode() throws IOException {
		while (bitCount < codeBits) {
			final int b = in.read();
			if (b < 0)
				return -1;
			// Codes are packed from the low bits up: each new byte fills bitBuffer above the bits
			// already held.
			bitBuffer |= b << bitCount;
			bitCount += 8;
		}
		final int code = bitBuffer & ((1 << codeBits) - 1);
		bitBuffer >>>= codeBits;
		bitCount -= codeBits;
		codesRead++;
		return code;
	}

	private void skipPadding() throws IOException {
		while (codesRead % 8 != 0) {
			if (readCode() < 0)
				break;
		}
		bitBuffer = 0;
		bitCount = 0;
	}

	private void addEntry(int prefix, byte character) throws IOException {
		final int max = 1 << codeBits;
		if (tableSize < max) {
			prefixes[tableSize] = prefix;
			characters[tableSize] = character;
			tableSize++;
		}
		// The width grows once the table fills the current code space, for example from 9 to 10
		// bits after entry 511. The rest of the group of eight is skipped first.
		if (tableSize == max && codeBits < maxBits) {
			skipPadding();
			codeBits++;
		}
	}

	private byte firstCharacter(int code) {
		while (prefixes[code] != -1)
			code = prefixes[code];
		return characters[code];
	}

	/**
	 * Decodes the next code onto the stack. Returns false at the end of the data.
	 */
	private boolean fill() throws IOException {
		while (true) {
			final int code = readCode();
			if (code < 0)
				return false;

			if (blockMode && code == CLEAR) {
				skipPadding();
				resetTable();
				continue;
			}

			boolean unfinishedEntry = false;
			if (code == tableSize && previousCode != -1) {
				// The code being defined by this very step: the previous string plus its own first
				// character.
				addEntry(previousCode, firstCharacter(previousCode));
				unfinishedEntry = true;
			} else if (code >= tableSize) {
				throw new IOException("Invalid " + codeBits + " bit compress code " + code);
			}

			// The chain runs from the last byte back to the first, so bytes are stored from the
			// end of stack and read forward from stackTop.
			stackTop = stack.length;
			for (int c = code; c != -1; c = prefixes[c])
				stack[--stackTop] = characters[c];

			// The new entry is the previous string plus the first byte of this one, which sits at
			// stackTop.
			if (previousCode != -1 && !unfinishedEntry)
				addEntry(previousCode, stack[stackTop]);
			previousCode = code;
			return true;
		}
	}

	@Override
	public int read() throws IOException {
		final byte[] b = new byte[1];
		final int n = read(b, 0, 1);
		return n < 0 ? -1 : b[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (!headerRead)
			readHeader();

		int n = 0;
		while (n < len) {
			if (stackTop == stack.length) {
				// eof stays set, so no code is read after the data has ended.
				if (eof || !fill()) {
					eof = true;
					break;
				}
			}
			final int count = Math.min(len - n, stack.length - stackTop);
			System.arraycopy(stack, stackTop, b, off + n, count);
			stackTop += count;
			n += count;
		}
		// Returns -1 only when nothing was copied, so a short final read still returns its bytes.
		return n == 0 ? -1 : n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
