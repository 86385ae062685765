/*
 * Receives a connected socket when it is ready and a notice when work finishes.
 */
package com.proxy.http;

import java.io.IOException;
import java.net.Socket;

public interface SocketCallback {
    void onSocketReady(final Socket connectedSocket) throws IOException;

    void onFinished() throws IOException;
}
