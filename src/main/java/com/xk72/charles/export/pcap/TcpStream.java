/*
 * Rebuilds HTTP exchanges from one captured TCP connection and records them into a Session.
 * Packets are added per direction with addOutPacket for requests and addInPacket for responses.
 * convert then maps each sequence number to a long stream offset, copies the payloads into one
 * byte array per direction, and replays both arrays through the proxy's HTTP parser and forwarder,
 * writing to null output streams. Each request/response pair becomes a ProxyEvent, delivered
 * through a DummyProxyServer to a SessionRecorder, with times taken from the packets that carried
 * the bytes.
 */
package com.xk72.charles.export.pcap;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionRecorder;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.PassthroughConnection;
import com.proxy.http.HttpFields;
import com.proxy.http.HttpForwarder;
import com.proxy.http.HttpUtils;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.io.ReadTimestamp;
import com.xk72.proxy.server.DummyProxyServer;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;

final class TcpStream {
  private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("com.xk72.charles.export.pcap.TCPStream");

  /**
   * The src side of this key is reported as the client and the dst side as the remote server.
   */
  private final FlowKey connection;
  /**
   * Packets are kept in the order they were added; convert overwrites their streamOffset, and
   * timeAt scans them in this order.
   */
  private final java.util.List<com.xk72.charles.export.pcap.TcpPacket> outPackets = new ArrayList<TcpPacket>();
  private final java.util.List<com.xk72.charles.export.pcap.TcpPacket> inPackets = new ArrayList<TcpPacket>();

  public TcpStream(FlowKey cv) {
    this.connection = cv;
  }

  private static com.xk72.charles.export.pcap.TcpPacket findPacketAt(java.util.List<com.xk72.charles.export.pcap.TcpPacket> pkts, long offset) {
    for (TcpPacket pkt : pkts) {
      if ((pkt.streamOffset + pkt.payload.length) > offset) {
        return pkt;
      }
    }
    return null;
  }

  /**
   * Returns the capture time of the first packet, in list order, whose payload ends beyond offset,
   * or null once offset is past every packet. For example, with packets at offsets 1 (10 bytes)
   * and 11 (5 bytes), offset 12 skips the first (1+10=11 is not greater than 12) and returns the
   * second packet's time.
   */
  private static Date timeAt(java.util.List<com.xk72.charles.export.pcap.TcpPacket> pkts, long offset) {
    com.xk72.charles.export.pcap.TcpPacket ptk = null;
    for (TcpPacket pkt : pkts) {
      if ((pkt.streamOffset + pkt.payload.length) > offset) {
        ptk = pkt;
        break;
      }
    }
    if (ptk != null) {
      return new Date(ptk.timestamp);
    }
    return null;
  }

  /**
   * Returns false without recording anything unless both directions have a SYN and at least one
   * packet with a non-null payload. Otherwise it returns true after the request stream hits EOF,
   * after a response signals connection close, or after an error has been recorded on the current
   * event.
   */
  public final boolean convert(Session session) {
    boolean finest = LOGGER.isLoggable(java.util.logging.Level.FINE);
    boolean outSYN = false;
    boolean inSYN = false;
    Long outStart = null, inStart = null;
    Long outEnd = null, inEnd = null;

    // First pass over the client packets: SequenceExtender turns each 32-bit sequence number into
    // a long offset, the SYN's offset becomes the stream start, and the furthest payload end
    // becomes the stream end.
    SequenceExtender outROP = new SequenceExtender();
    for (TcpPacket pkt : outPackets) {
      long offset = outROP.extend(pkt.sequenceNumber);
      pkt.streamOffset = offset;
      if (pkt.syn) {
        if (finest) {
          LOGGER.fine("Out #" + pkt.sequenceNumber + " SYN");
        }
        outSYN = true;
        outStart = offset;
      }
      if (pkt.payload != null) {
        if (finest) {
          LOGGER.fine("Out #" + pkt.sequenceNumber + " payload " + pkt.payload.length);
        }
        if ((outEnd == null) || ((offset + pkt.payload.length) > outEnd)) {
          outEnd = offset + pkt.payload.length;
        }
      }
    }
    // The same pass for the server direction, with its own extender because each side numbers its
    // bytes independently.
    SequenceExtender inROP = new SequenceExtender();
    for (TcpPacket pkt : inPackets) {
      long offset = inROP.extend(pkt.sequenceNumber);
      pkt.streamOffset = offset;
      if (pkt.syn) {
        if (finest) {
          LOGGER.fine("In #" + pkt.sequenceNumber + " SYN");
        }
        inSYN = true;
        inStart = offset;
      }
      if (pkt.payload != null) {
        if (finest) {
          LOGGER.fine("In #" + pkt.sequenceNumber + " payload " + pkt.payload.length);
        }
        if ((inEnd == null) || ((offset + pkt.payload.length) > inEnd)) {
          inEnd = offset + pkt.payload.length;
        }
      }
    }
    if (!outSYN || !inSYN || (outEnd == null) || (inEnd == null)) {
      return false;
    }

    if (finest) {
      LOGGER.fine("Out range: #" + outStart + " -> #" + outEnd);
      LOGGER.fine("In range: #" + inStart + " -> #" + inEnd);
    }

    // The length runs from the SYN offset to the furthest payload end, so it includes the one
    // sequence number the SYN consumes. For example, a SYN at 1000 with the last payload ending at
    // 1501 gives 501 bytes for 500 data bytes.
    int outLength = (int)(outEnd - outStart);
    int inLength = (int)(inEnd - inStart);
    if (finest) {
      LOGGER.fine("Out length estimate: " + outLength);
      LOGGER.fine("In length estimate: " + inLength);
    }

    byte[] outStream = new byte[outLength];
    byte[] inStream = new byte[inLength];

    // outAt records the highest index written, so the reader below stops at real data rather than
    // at the spare byte left by the SYN.
    int outAt = 0;
    for (TcpPacket pkt : outPackets) {
      if (pkt.payload.length > 0) {
        // The first data byte follows the SYN by one sequence number, hence the -1: a packet at
        // offset 1001 after a SYN at 1000 lands at index 0. Retransmitted or overlapping segments
        // copy into the same positions again.
        int at = (int)(pkt.streamOffset - outStart - 1);
        byte[] payload = pkt.payload;
        System.arraycopy(payload, 0, outStream, at, payload.length);
        outAt = Math.max(outAt, at + payload.length);
      }
    }
    int inAt = 0;
    for (TcpPacket pkt : inPackets) {
      if (pkt.payload.length > 0) {
        int at = (int)(pkt.streamOffset - inStart - 1);
        byte[] payload = pkt.payload;
        System.arraycopy(payload, 0, inStream, at, payload.length);
        inAt = Math.max(inAt, at + payload.length);
      }
    }

    // Events raised on eventBuilder reach a SessionRecorder bound to the target session.
    DummyProxyServer eventBuilder = new DummyProxyServer();
    eventBuilder.addListener(new SessionRecorder(session));

    // Each array is wrapped so that getBytesTransferred can report how many bytes have been
    // consumed, which timeAt maps back to packet times.
    ReadTimestamp outInputStream = new ReadTimestamp(new ByteArrayInputStream(outStream, 0, outAt));
    ReadTimestamp inInputStream = new ReadTimestamp(new ByteArrayInputStream(inStream, 0, inAt));

    HttpMessageParser outIO = new HttpMessageParser(outInputStream);
    HttpMessageParser inIO = new HttpMessageParser(inInputStream);

    int cnt = 0;
    // Each iteration handles one request/response pair; cnt counts the pairs already handled, so
    // every pair after the first is flagged as kept alive.
    while (true) {
      ProxyEvent ae = new ProxyEvent(eventBuilder);
      try {
        // The start time is taken from the packet that holds the next unread request byte.
        Date beginTime = timeAt(outPackets, outStart + outInputStream.getBytesTransferred());
        ae.setStartTime(beginTime);
        ae.setRequestBeginTime(beginTime);
        ae.setClientAddress(connection.srcAddress);
        ae.setClientPort(connection.srcPort);
        ae.setKeptAlive(cnt > 0);
        ae.setClientKeptAlive(cnt > 0);

        HttpFields headers;
        try {
          // EOF where a request header should begin means the client sent no more requests, and
          // conversion ends normally.
          headers = outIO.readHeaders(true);
        } catch (EOFException e) {
          return true;
        }

        eventBuilder.onRequest(ae);
        ae.setRequestHeader(headers);
        ae.setMethod(headers.getRequestMethod());
        ae.setProtocolVersion(headers.getRequestProtocolVersion());

        String requestString = headers.getRequestString();
        try {
          // A target the parser accepts supplies protocol, host, port, path and query directly. A
          // rejected target falls back to the Host header, or to the captured destination when
          // there is no Host header.
          java.net.URL url = UrlUtil.parseURL(requestString);
          ae.setProtocol(url.getProtocol());
          ae.setHost(url.getHost());
          ae.setPort(url.getPort());
          ae.setPath(url.getPath());
          ae.setQuery(url.getQuery());
        } catch (MalformedURLException e) {
          ae.setProtocol("http");
          ae.setFile(requestString);
          String hostHeader = headers.getHost();
          if (hostHeader != null) {
            int colon = hostHeader.lastIndexOf(':');
            // The colon must come after any ']' so that an IPv6 literal such as [::1] with no port
            // is not split; [::1]:8080 gives host [::1] and port 8080.
            if (colon != -1 && colon > hostHeader.lastIndexOf(']')) {
              ae.setHost(hostHeader.substring(0, colon));
              // A non-numeric port after the colon is treated as no port.
              int port;
              try {
                port = Integer.parseInt(hostHeader.substring(colon + 1));
              } catch (NumberFormatException nfe) {
                port = -1;
              }
              ae.setPort(port);
            } else {
              ae.setHost(hostHeader);
              ae.setPort(-1);
            }
          } else {
            // With no Host header, the captured destination address and port are used.
            ae.setHost(connection.dstAddress.getHostAddress());
            ae.setPort(connection.dstPort);
          }
        }
        try {
          // A protocol that HttpUtils does not support leaves the default port unset.
          ae.setDefaultPort(HttpUtils.defaultPort(ae.getProtocol()));
        } catch (HttpUtils.UnsupportedProtocolException e) {
          // ignore
        }
        // These lifecycle callbacks fire before the request body is read, so listeners see the URL
        // and headers first.
        eventBuilder.onRequestUrl(ae);
        eventBuilder.beforeRequest(ae);
        eventBuilder.onFinished(ae);
        ae.setRemoteAddress(connection.dstAddress);
        ae.setRemotePort(connection.dstPort);

        // Response bytes are read from inIO; both output streams discard everything written to
        // them, so the forwarder only parses and updates the event.
        PassthroughConnection ric = new PassthroughConnection(null, null, inIO, new ProxyOutputStream(OutputStream.nullOutputStream()));
        HttpForwarder re = new HttpForwarder(eventBuilder, ae, outIO, new ProxyOutputStream(OutputStream.nullOutputStream()), ric, false, true);
        // Reading the body advances outInputStream, and the request-complete time below depends on
        // that position.
        re.sendRequestBody(headers, false, false);

        // The -1 points at the last byte consumed rather than the next unread byte.
        Date requestCompleteTime = timeAt(outPackets, outStart + (int)outInputStream.getBytesTransferred() - 1);
        Date responseBeginTime = timeAt(inPackets, inStart + (int)inInputStream.getBytesTransferred());

        // Reads the response header and body from the server stream; a true result means the
        // connection closes after this response, which ends the loop.
        boolean willCloseConnection = re.relayResponse(headers, re.readResponseHeader(false), false, false, false);
        Date responseCompleteTime = timeAt(inPackets, inStart + (int)inInputStream.getBytesTransferred() - 1);
        // Re-applied after relaying so the event ends with the packet-derived times.
        ae.setStartTime(beginTime);
        ae.setRequestBeginTime(beginTime);
        ae.setRequestCompleteTime(requestCompleteTime);
        ae.setResponseBeginTime(responseBeginTime);
        ae.setEndTime(responseCompleteTime);
        eventBuilder.onDataSent(ae);
        if (willCloseConnection) {
          return true;
        }
      } catch (IOException e) {
        // A parse or relay failure is stored on the event and reported through onDataReceived,
        // then conversion stops with true; pairs recorded earlier stay in the session.
        LOGGER.log(java.util.logging.Level.WARNING, e.toString(), e);
        ae.setException(e);
        eventBuilder.onDataReceived(ae);
        return true;
      } catch (ProxyException e) {
        LOGGER.log(java.util.logging.Level.WARNING, e.toString(), e);
        ae.setException(e);
        eventBuilder.onDataReceived(ae);
        return true;
      }
      cnt++;
    }
  }

  /**
   * Adds a client-to-server packet; order matters because convert and timeAt scan packets in
   * insertion order.
   */
  public final void addOutPacket(com.xk72.charles.export.pcap.TcpPacket tcpPacket) {
    outPackets.add(tcpPacket);
  }

  public final void addInPacket(com.xk72.charles.export.pcap.TcpPacket tcpPacket) {
    inPackets.add(tcpPacket);
  }

  public final FlowKey getConnection() {
    return connection;
  }
}
