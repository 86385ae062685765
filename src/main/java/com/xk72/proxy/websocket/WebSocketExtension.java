package com.xk72.proxy.websocket;

/**
 * One negotiated WebSocket extension. It supplies the decoder applied to the frames of each
 * direction; an extension that changes nothing keeps the IDENTITY defaults.
 */
public abstract class WebSocketExtension {

  /**
   * Decoder for frames sent by the client.
   */
  public FrameExtension createClientDecoder() {
    // Subclasses override only the directions they change.
    return FrameExtension.IDENTITY;
  }

  /**
   * Decoder for frames sent by the server.
   */
  public FrameExtension createServerDecoder() {
    return FrameExtension.IDENTITY;
  }

}
