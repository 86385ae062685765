package com.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.server.RequestStreamCopier;
import com.xk72.proxy.server.SocketProxyServer;

/**
 * Copies a tunnel from the client to the server, passing the bytes to an SSL record parser so the
 * client's side of the handshake is recorded on the event.
 */
public final class SslHandshakeSession extends RequestStreamCopier
{
   private final SSLRecordParser recordParser;

   public SslHandshakeSession(HttpMessageParser in, ProxyOutputStream out, SocketProxyServer server, ProxyEvent event)
   {
      super(in, out, server, event);
      // This records the client's side; SSLInboundTunnel records the server's with its own parser.
      this.recordParser = new SSLRecordParser(new HandshakeStatsRecorder(event));
   }

   @Override
   protected void onBytesCopied(byte[] buff, int count, int total)
   {
      // Parsed before being passed on; only the first count bytes of buff are read.
      recordParser.feed(buff, 0, count);
      super.onBytesCopied(buff, count, total);
   }
}
