/*
 * Common base type for capture packets; EMPTY is one shared instance that carries no data.
 */
package com.xk72.charles.export.pcap;

class PcapPacketBase {
  public static final PcapPacketBase EMPTY = new PcapPacketBase();
}
