/*
 * Rewrites a frame's reserved bits and payload; IDENTITY leaves both unchanged.
 */
package com.xk72.proxy.websocket;

public interface FrameExtension {

  FrameExtension IDENTITY = new IdentityExtension();

  int transformRsv(int rsv);

  byte[] transformPayload(boolean continuation, byte[] payload);

}
