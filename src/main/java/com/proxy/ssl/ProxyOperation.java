/*
 * A proxy step run against a connection context that returns a result or throws.
 */
package com.proxy.ssl;

import com.proxy.http.ConnectionContext;
import com.xk72.proxy.ProxyException;

import java.io.IOException;

@FunctionalInterface
public interface ProxyOperation<T> {
   T apply(ConnectionContext context) throws ProxyException, IOException;
}
