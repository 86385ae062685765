/*
 * Holds one captured TCP segment as plain mutable fields: raw endpoint address bytes and ports,
 * capture timestamp, sequence and acknowledgment numbers, control flags and payload.
 */
package com.xk72.charles.export.pcap;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class TcpPacket extends com.xk72.charles.export.pcap.PcapPacketBase {
  public byte[] sourceAddress, destAddress;

  /**
   * Builds a new InetAddress from the raw bytes on each call; a length that
   * InetAddress.getByAddress rejects (neither 4 nor 16 bytes) becomes an IllegalStateException.
   */
  public final InetAddress getSourceAddress() {
    try {
      return InetAddress.getByAddress(sourceAddress);
    } catch (UnknownHostException e) {
      throw new IllegalStateException("TCPPacket sourceAddress invalid length");
    }
  }

  public final InetAddress getDestAddress() {
    try {
      return InetAddress.getByAddress(destAddress);
    } catch (UnknownHostException e) {
      throw new IllegalStateException("TCPPacket destAddress invalid length");
    }
  }

  public int sourcePort;
  public int destPort;

  public long timestamp;

  public int sequenceNumber;
  public int ackNumber;

  public boolean syn, fin, ack, rst;

  public byte[] payload;

  /**
   * Written by TcpStream.convert with the packet's position in its direction's extended sequence
   * space; it has no meaning before convert runs.
   */
  public long streamOffset;
}
