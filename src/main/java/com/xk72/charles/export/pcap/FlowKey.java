/*
 * Identifies one direction of a TCP connection by source and destination address and port, for use
 * as a hash map key. Addresses may be null; equals and hashCode treat null as a value, so two keys
 * are equal only when all four parts match.
 */
package com.xk72.charles.export.pcap;

import java.net.InetAddress;

final class FlowKey {
	final InetAddress srcAddress;
	final InetAddress dstAddress;
	final int srcPort;
	final int dstPort;

	public FlowKey(final InetAddress srcAddress, final InetAddress dstAddress, final int srcPort, final int dstPort) {
		this.srcAddress = srcAddress;
		this.dstAddress = dstAddress;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
	}

	/**
	 * Swaps both ends, so a reply from B:80 to A:5000 yields the key A:5000 -> B:80 of the
	 * connection it answers.
	 */
	public final FlowKey reversed() {
		return new FlowKey(dstAddress, srcAddress, dstPort, srcPort);
	}

	@Override
	public final String toString() {
		return srcAddress  + ":" + srcPort  + " -> " + dstAddress + ":" + dstPort;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dstAddress == null) ? 0 : dstAddress.hashCode());
		result = prime * result + dstPort;
		result = prime * result + ((srcAddress == null) ? 0 : srcAddress.hashCode());
		result = prime * result + srcPort;
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FlowKey other = (FlowKey) obj;
		if (dstAddress == null) {
			if (other.dstAddress != null)
				return false;
		} else if (!dstAddress.equals(other.dstAddress))
			return false;
		if (dstPort != other.dstPort)
			return false;
		if (srcAddress == null) {
			if (other.srcAddress != null)
				return false;
		} else if (!srcAddress.equals(other.srcAddress))
			return false;
		if (srcPort != other.srcPort)
			return false;
		return true;
	}
}
