/*
 * Hands back exactly the values it receives, including the same payload array.
 */
package com.xk72.proxy.websocket;

final class IdentityExtension implements FrameExtension {

  @Override
  public final int transformRsv(int rsv) {
    return rsv;
  }

  @Override
  public final byte[] transformPayload(boolean continuation, byte[] payload) {
    return payload;
  }

}
