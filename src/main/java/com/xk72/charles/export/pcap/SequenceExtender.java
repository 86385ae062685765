package com.xk72.charles.export.pcap;

final class SequenceExtender {
	private Integer lastValue;
	private Long lastExtended;
	private int wraps;

	public final long extend(int int32) {
		// Reads the 32-bit value as unsigned, e.g. -1 becomes 4294967295.
		final long uint32 = (int32 >= 0) ? int32 : (long) Integer.MAX_VALUE + (int32 - Integer.MIN_VALUE) + 1;

		// If we have received wrapped sequences before in the correct order, add the
		// wrap offset
		if (lastValue != null && int32 >= 0 && lastValue < 0 && int32 - lastValue > 0) {
			wraps++;
		}

		// Each wrap adds 2^32: after -1 then 5, wraps is 1 and 5 becomes 4294967301.
		final long nextValue = uint32 + (((long) wraps) << 32);

		// Only accept packets that actually increment (and ignore re-transmits etc.).
		if (lastExtended == null || nextValue > lastExtended) {
			lastValue = int32;
			lastExtended = nextValue;
		}

		return nextValue;
	}
}
