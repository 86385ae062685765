/*
 * Imports a pcap capture by first reading every TCP packet into per-connection streams, then
 * letting each stream convert its packets into the session. An existing session is extended in
 * place; otherwise a new one is created. Streams come out in hash order, so the children are
 * sorted afterwards.
 */
package com.xk72.charles.export.pcap;

import com.xk72.charles.export.SessionImporter;
import com.xk72.charles.model.Session;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PcapSessionImporter implements SessionImporter {
	private static final Logger LOG = Logger.getLogger("com.xk72.charles.export.pcap.PcapSessionImporter");
	private static String FORMAT_NAME = "pcap";


	public PcapSessionImporter() {
	}

	@Override
	public final Session importSession(File file, Session existingSession) throws IOException {
		final Map<FlowKey, TcpStream> streamMap = readStreams(file);

		final Session session = (existingSession != null) ? existingSession : new Session();

		for (TcpStream stream : streamMap.values()) {
			LOG.fine("Analysing stream: " + stream.getConnection());
			stream.convert(session);
		}
		session.sortChildren(true);
		return session;
	}

	/**
	 * Imports a fixed capture file with no existing session, drops the result and ends the JVM.
	 */
	public static void main(String[] args) throws IOException {
		final File pcapFile = new File("/Users/developer/Documents/workspace/charles/test/pcap/evidence03.pcap");

		new PcapSessionImporter().importSession(pcapFile, null);
		System.exit(0);
	}

	private static Map<FlowKey, TcpStream> readStreams(File file) throws IOException {
		final PcapFileReader reader = new PcapFileReader(file);
		final Map<FlowKey, TcpStream> streamMap = new HashMap<>();

		try {
		PcapPacketBase pcapPacketBase = reader.readPacket();

		// EMPTY marks end of file. A null reading is a skipped packet and falls through to the
		// next read.
		while (pcapPacketBase != PcapPacketBase.EMPTY) {
			if (pcapPacketBase != null && pcapPacketBase instanceof TcpPacket) {
				final TcpPacket tcpPacket = (TcpPacket) pcapPacketBase;

				final FlowKey flowKey = new FlowKey(tcpPacket.getSourceAddress(), tcpPacket.getDestAddress(),
						tcpPacket.sourcePort, tcpPacket.destPort);
				TcpStream stream;
				final boolean outbound;

				// Packet goes from client to server?
				if ((stream = streamMap.get(flowKey)) != null) {
					outbound = true;
				} else {
					if ((stream = streamMap.get(flowKey.reversed())) != null) {
						outbound = false;
					} else {
						streamMap.put(flowKey, stream = new TcpStream(flowKey));
						outbound = true;
					}
				}

				if (outbound) {
					stream.addOutPacket(tcpPacket);
				} else {
					stream.addInPacket(tcpPacket);
				}

				if (LOG.isLoggable(Level.FINER)) {
					LOG.finer("GOT PACKET from " + tcpPacket.getSourceAddress() + " to " + tcpPacket.getDestAddress());
				}
			}

			try {
				// An EOF partway through a record ends the loop like a normal end of file, so a
				// truncated last record is dropped instead of failing the import.
				pcapPacketBase = reader.readPacket();
			} catch (EOFException e) {
				pcapPacketBase = PcapPacketBase.EMPTY;
			}
		}
		} finally {
			reader.close();
		}
		return streamMap;
	}
}
