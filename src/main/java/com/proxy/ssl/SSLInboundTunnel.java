package com.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.server.ResponseStreamCopier;
import com.xk72.proxy.server.SocketProxyServer;

/**
 * Copies a tunnel from the server to the client, passing the bytes to an SSL record parser so the
 * server's side of the handshake (hello, certificates, alerts) is recorded on the event.
 */
public final class SSLInboundTunnel extends ResponseStreamCopier
{
   private final SSLRecordParser recordParser;

   public SSLInboundTunnel(HttpMessageParser in, ProxyOutputStream out, SocketProxyServer server, ProxyEvent event)
   {
      super(in, out, server, event);
      // One parser per tunnel, so its state carries across reads that split records.
      this.recordParser = new SSLRecordParser(new ServerSslEventHandshakeParser(event));
   }

   @Override
   protected void onBytesCopied(byte[] buff, int count, int total)
   {
      // Parsed before being passed on; only the first count bytes of buff are read.
      recordParser.feed(buff, 0, count);
      super.onBytesCopied(buff, count, total);
   }
}
