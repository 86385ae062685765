/*
 * Listens to a parsed SSL handshake and records two things on the proxy event: the extensions of
 * the hello message passed to onServerHello, and the first fatal alert. Certificates and handshake
 * size are ignored.
 */
package com.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.security.cert.Certificate;
import java.util.List;

final class ClientExtensionRecorder extends SSLHandshakeParser
{

   private ProxyEvent event;
   private SslConnectionHandler session;

   ClientExtensionRecorder(SslConnectionHandler session, final ProxyEvent event)
   {
      this.event = event;
   }

   @Override
   protected final void onCertificates(List<Certificate> certs)
   {
      // nothing to do here
   }

   @Override
   protected final void onServerHello(SslHelloMessage msg)
   {
      event.setClientExtensions(msg.getExtensions());
   }

   @Override
   protected final void onHandshakeSize(long handshakeSize)
   {
   }

   @Override
   public final void onAlert(byte level, byte description)
   {
      // Keeps only the first fatal (level 2) alert with a nonzero description, because a stored 0
      // means no alert has been recorded yet.
      if ((event.getSslAlert() == 0) && (level == 2) && (description != 0))
      {
         event.setSslAlert(description);
      }
   }
}
