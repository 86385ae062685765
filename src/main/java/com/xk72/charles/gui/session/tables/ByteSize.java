/*
 * Wraps a byte count so size columns sort numerically; equality, hashing, ordering and the string
 * form all come from the single long.
 */
package com.xk72.charles.gui.session.tables;

/**
 * <code>ByteSize</code> holds a number of bytes; instances compare by value so sizes sort numerically.
 */
public class ByteSize implements Comparable
{
	private final long bytes;

	public ByteSize(long bytes)
	{
		this.bytes = bytes;
	}

	public final long getBytes()
	{
		return bytes;
	}

	private int compareValue(ByteSize o)
	{
		return bytes < o.bytes ? -1 : (bytes > o.bytes ? 1 : 0);
	}

	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && ((ByteSize)obj).bytes == bytes;
	}

	public int hashCode()
	{
		// Folds the high 32 bits into the low ones, as Long.hashCode does, so equal sizes hash
		// alike.
		return (int)(bytes ^ (bytes >>> 32));
	}

	public String toString()
	{
		return String.valueOf(bytes);
	}

	public int compareTo(Object o)
	{
		return compareValue((ByteSize)o);
	}
}
