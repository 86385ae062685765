/*
 * Handles one client connection and may throw ProxyException or IOException.
 */
package com.xk72.proxy;

import java.io.IOException;

public interface RequestHandler {

    public void handle(ClientSocketInfo clientSocketInfo) throws ProxyException, IOException;

}
