/*
 * Reads a classic pcap capture file record by record and turns Ethernet frames carrying IPv4 TCP
 * segments into timestamped packets with addresses, ports, SYN flag, sequence number and payload.
 * The constructor checks the global header: the magic number sets the byte order, and the link
 * type must be Ethernet. readPacket is then called repeatedly until it returns the EMPTY sentinel,
 * and close releases the file. Records that are truncated, non-IP, fragmented, non-TCP or
 * malformed yield null so the caller can skip them.
 */
package com.xk72.charles.export.pcap;

import com.xk72.io.PacketReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

final class PcapFileReader {
	private static final Logger LOG = Logger.getLogger("com.xk72.charles.export.pcap.PcapFileReader");
	private final DataInputStream input;
	/**
	 * Set when the magic number appears byte-reversed, meaning the header and record fields use
	 * the opposite byte order to DataInputStream's big-endian reads. readUInt16 and readInt32
	 * consult it.
	 */
	private boolean swapped;
	private final long magic;
	private int dstPort;
	@SuppressWarnings("unused")
	private int tcpFlag;
	@SuppressWarnings("unused")
	private int ipFlags;
	private long timestampSec;
	private long timestampUsec;
	private final long linkType;
	private final long fileLength;

	private static final int LINKTYPE_ETHERNET = 1;
	@SuppressWarnings("unused")
	private static final int MAX_HEADER_LENGTH = 105;

	public PcapFileReader(File file) throws IOException {
		this.input = new DataInputStream(new FileInputStream(file));
		this.fileLength = file.length();
		// Read before swapped is known. The int widens to a long, so the comparisons below use the
		// negative forms of the two magic constants.
		magic = input.readInt();

		// 0xA1B2C3D4
		if(magic != -1582119980L) {
			if(magic == -725372255) { // 0xD4C3B2A1
				swapped = true;
			} else {
				throw new IOException("Not a valid pcap file");
			}
		}

		// Skip version and header data
		readUInt16(); readUInt16();
		// Timezone offset, timestamp accuracy and snapshot length follow the two version fields;
		// they are read only to reach the link type.
		readInt32(); readInt32();readInt32();
		linkType = readInt32();
		if(linkType != LINKTYPE_ETHERNET) {
			throw new IOException("Only Ethernet pcap files are supported");
		}
	}

	public final PcapPacketBase readPacket() throws IOException {
		long timestampSec;
		long timestampUsec;
		byte[] packetData;
		int length;
		int actualLength;

		// EOF at the start of a record is the normal end of file and yields EMPTY. EOF later in
		// the record propagates as EOFException.
		try {
			timestampSec = readInt32();
		} catch (EOFException e) {
			return PcapPacketBase.EMPTY;
		}

		timestampUsec = readInt32();
		// Captured byte count, then the packet's length on the wire.
		length = readInt32();
		actualLength = readInt32();

		// Bounding by the file size stops a corrupt length from forcing an allocation larger than
		// the whole capture.
		if (length < 0 || length > fileLength) {
			throw new IOException("Invalid packet length: " + length);
		}

		packetData = new byte[length];
		// The whole captured body is consumed before any check below, so the stream stays on the
		// next record even when this one is skipped.
		input.readFully(packetData);

		// The snapshot is shorter than the original packet, so its payload would be incomplete.
		if (length < actualLength) {
			return null;
		}

		try (final PacketReader ethernet = new PacketReader(new ByteArrayInputStream(packetData))) {
			final byte[] destMac, srcMac;
			final int typeLen;
			final PcapPacketBase packet;

			// The labelled block lets a non-IPv4 frame break out and reach the final null return.
			LOOP: {
				if (linkType == LINKTYPE_ETHERNET) {
					destMac = new byte[6];
					srcMac = new byte[6];

					ethernet.read(destMac);
					ethernet.read(srcMac);

					// EtherType 0x0800 is IPv4.
					if ((typeLen = ethernet.readUnsignedShort()) != 0x0800) {
						if (LOG.isLoggable(Level.FINE)) {
							LOG.fine("PCAP importer: Only IP packets supported: " + typeLen);
						}
						break LOOP;
					}

					if ((packet = parseIp(ethernet, timestampSec, timestampUsec)) != null) {
						return packet;
					}
				}
			}
		}
		return null;
	}

	private static PcapPacketBase parseIp(final PacketReader ethernet, long timestampSec, long timestampUsec)
			throws IOException {
		final PcapPacketBase packet;
		final int version, fragmentOffset, protocol;
		final int length;

		if ((version = ethernet.readBits(4)) == 4) {
			// The low nibble is the header length in 32-bit words, shifted left by 2 to give
			// bytes; for example, 5 becomes 20.
			final int h1 = ethernet.readBits(4) << 2;
			@SuppressWarnings("unused")
			final int service = ethernet.readUnsignedByte();
			// Total datagram length, header included. Payload is sized from this rather than from
			// the captured size, so Ethernet padding after the datagram is not taken as data.
			length = ethernet.readUnsignedShort();

			@SuppressWarnings("unused")
			final int ipIdentifier = ethernet.readUnsignedShort();

			// Three flag bits followed by the 13-bit fragment offset fill one 16-bit field.
			@SuppressWarnings("unused")
			final boolean flags1 = ethernet.readBoolean();
			@SuppressWarnings("unused")
			final boolean flags2 = ethernet.readBoolean();
			@SuppressWarnings("unused")
			final boolean flags3 = ethernet.readBoolean();

			fragmentOffset = ethernet.readBits(13);

			@SuppressWarnings("unused")
			final int ttl = ethernet.readUnsignedByte();
			protocol = ethernet.readUnsignedByte();
			@SuppressWarnings("unused")
			final int checksum = ethernet.readUnsignedShort();

			final byte[] src = new byte[4];
			final byte[] dst = new byte[4];

			ethernet.read(src);
			ethernet.read(dst);

			// Skip IP header options
			if (h1 > 20) {
				ethernet.discard(h1 - 20);
			}

			// Fragmented packets are not supported
			if (fragmentOffset != 0) {
				System.err.println("PCAP importer: Fragmented packet not supported");
				return null;
			}

			// Protocol 6 is TCP and 17 is UDP; only TCP produces a packet.
			switch (protocol) {
				case 6:

					final int sourcePort = ethernet.readUnsignedShort();
					final int destPort = ethernet.readUnsignedShort();

					final int sequenceNumber = ethernet.readInt();
					@SuppressWarnings("unused")
					final int ackNumber = ethernet.readInt();

					// Data offset in 32-bit words, converted to bytes.
					final int l2 = ethernet.readBits(4) << 2;

					@SuppressWarnings("unused")
					final int reserved = ethernet.readBits(4);

					@SuppressWarnings("unused")
					final boolean cwr = ethernet.readBoolean();
					@SuppressWarnings("unused")
					final boolean ecn = ethernet.readBoolean();
					@SuppressWarnings("unused")
					final boolean urg = ethernet.readBoolean();
					@SuppressWarnings("unused")
					final boolean ack = ethernet.readBoolean();
					@SuppressWarnings("unused")
					final boolean psh = ethernet.readBoolean();
					@SuppressWarnings("unused")
					final boolean rst = ethernet.readBoolean();
					final boolean syn = ethernet.readBoolean();
					@SuppressWarnings("unused")
					final boolean fin = ethernet.readBoolean();

					@SuppressWarnings("unused")
					final int window = ethernet.readUnsignedShort();
					@SuppressWarnings("unused")
					final int tcpChecksum = ethernet.readUnsignedShort();
					// The last 16 bits of the fixed 20-byte TCP header are read only to keep the
					// position.
					@SuppressWarnings("unused")
					final int descriptor = ethernet.readUnsignedShort();

					// A data offset below 5 words is malformed. Returning here also avoids a
					// negative discard.
					if (l2 < 20) {
						return null;
					}

					// Skip extended header information
					ethernet.discard(l2 - 20);

					// For example, total 60 minus IP header 20 minus TCP header 32 gives 8 payload
					// bytes. A negative result means the headers disagree.
					final int payloadLength = length - h1 - l2;
					if (payloadLength < 0) {
						return null;
					}
					final byte[] payload = new byte[payloadLength];

					ethernet.read(payload);

					final TcpPacket tcpPacket = new TcpPacket();

					// For example, 5 s and 2500 µs give 5002 ms; the part below a millisecond is
					// dropped.
					tcpPacket.timestamp = timestampSec * 1000 + timestampUsec / 1000;
					tcpPacket.sourceAddress = src;
					tcpPacket.destAddress = dst;
					tcpPacket.sourcePort = sourcePort;
					tcpPacket.destPort = destPort;
					tcpPacket.syn = syn;
					tcpPacket.sequenceNumber = sequenceNumber;
					tcpPacket.payload = payload;

					packet = tcpPacket;
					break;
				case 17:
					packet = null;
					break;
				default:
					packet = null;
					break;
			}
		} else {
			System.err.println("PCAP importer: Only IPv4 supported: " + version);
			packet = null;
		}
		return packet;
	}

	/**
	 * readStreams calls this in a finally block, so the file is released even when parsing fails.
	 */
	public final void close() throws IOException {
		input.close();
	}

	private int readUInt16() throws IOException {
		return swapped ? swapInt16Signed(input.readUnsignedShort()) : input.readUnsignedShort();
	}

	private int readInt32() throws IOException {
		if (swapped) return swapInt32(input.readInt());

		else return input.readInt();
	}

	/**
	 * Reverses the four bytes; for example, 0x11223344 becomes 0x44332211. The unsigned shift
	 * keeps sign bits out of the low byte.
	 */
	private static int swapInt32(int v) {
		return (v >>> 24) | ((v & 0x00ff0000) >> 8) | ((v & 0x0000ff00) << 8) | (v << 24);
	}

	private static int swapInt16Signed(int in) {
		//  Move bytes and mask ones that spill over into the high word
		int out = ((in >>> 8) & 0x00FF) | ((in << 8) & 0xFF00);

		// See if this is a negative number
		if((out & 0x8000L) != 0) {
			//  If it's negative, sign extend it
			out = (int) (out | 0xFFFFFFFFFFFF0000L);
		}
		// For example, 0x3412 becomes 0x1234, while 0x0080 becomes 0x8000 and is sign-extended to
		// -32768.
		return out;
	}

	private static int swapInt16Unsigned(int in) {
		//  Move bytes and mask ones that spill over into the high word
		return ((in >>> 8) & 0x00FF) | ((in << 8) & 0xFF00);
	}}
