/*
 * Receives each decoded message and a call when the stream closes.
 */
package com.xk72.proxy.websocket;

public interface MessageListener {

  void onMessage(WebSocketMessage message);

  void onClose();

}
