/*
 * Callbacks for events in a handshake stream; only size, data and alert carry values.
 */
package com.proxy.ssl;

public interface SslHandshakeListener
{
   void onSize(long size);

   void onData(byte[] data);

   void onAlert(byte level, byte description);

   void onStart();
   
   void onExtensions();
   
   void onSessionId();

   void onUnknownRecord();

   void onAlpnProtocols();
}
