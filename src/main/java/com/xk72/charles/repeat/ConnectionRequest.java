/*
 * Pairs a ConnectionPool with an HttpProxyHandler so both can be passed and read back together.
 */
package com.xk72.charles.repeat;

import com.proxy.http.HttpProxyHandler;

public final class ConnectionRequest {
    private HttpProxyHandler connection;
    private ConnectionPool request;

    public ConnectionRequest(ConnectionPool request, HttpProxyHandler connection) {
        this.request = request;
        this.connection = connection;
    }

    public final ConnectionPool getRequest() {
        return this.request;
    }

    public final HttpProxyHandler getConnection() {
        return this.connection;
    }
}
