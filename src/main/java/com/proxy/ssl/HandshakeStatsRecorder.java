/*
 * Copies handshake details from an SSL handshake parser onto a proxy event: the client
 * certificates, the request handshake size, the first fatal alert and the longest handshake
 * duration.
 */
package com.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.security.cert.Certificate;
import java.util.List;

final class HandshakeStatsRecorder extends SSLHandshakeParser
{

   private ProxyEvent event;

   HandshakeStatsRecorder(final ProxyEvent event)
   {
      this.event = event;
   }

   @Override
   protected final void onCertificates(List<Certificate> certs)
   {
      event.setClientCertificates(certs);
   }

   @Override
   public final void onAlert(byte level, byte description)
   {
      // Only the first fatal (level 2) alert with a nonzero code is kept, because a stored 0
      // counts as none.
      if ((event.getSslAlert() == 0) && (level == 2) && (description != 0))
      {
         event.setSslAlert(description);
      }
   }

   @Override
   protected final void onHandshakeSize(long handshakeSize)
   {
      // Narrowed to int, so sizes above Integer.MAX_VALUE do not fit.
      event.setRequestHandshakeSize((int)handshakeSize);
   }

   @Override
   protected final void onDuration(long duration)
   {
      // Keeps the largest duration seen; for example, 30 followed by 12 leaves 30.
      if ((event.getSslDuration() == null) || (duration > event.getSslDuration()))
      {
         event.setSslDuration(duration);
      }
   }
}
