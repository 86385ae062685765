/*
 * Stores the ClientHello it is given in a package-visible field.
 */
package com.proxy.ssl;

final class ClientHelloHolder extends ClientHelloListener
{

   ClientHello clientHello;

   @Override
   protected final void setClientHello(ClientHello clientHello)
   {
      this.clientHello = clientHello;
   }
}
