package com.proxy.ssl;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

public interface SslProxyPolicy
{
   /**
    * Determines whether this request should be SSL proxied.
    * 
    * Once the request has been handled finish will be called.
    * 
    * @param event the proxying event
    * @param newSocket the connection of the request
    * @return true if SSL proxying should be turned on.
    */
   boolean isProxied(ProxyEvent event, Connection newSocket);

   /**
    * Called from a finally block in SslHttpProxyHandler once isProxied has run, so it runs even
    * when proxying the request throws.
    */
   void finish(ProxyEvent proxyEvent);
}
