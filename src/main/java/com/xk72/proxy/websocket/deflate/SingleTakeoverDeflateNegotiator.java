/*
 * Builds permessage-deflate decoders for a variant with a single no_context_takeover option. Its
 * presence in the parameters, whatever its value, sets the flag.
 */
package com.xk72.proxy.websocket.deflate;

import com.xk72.proxy.websocket.FrameExtension;
import com.xk72.proxy.websocket.WebSocketExtension;

import java.util.Map;

/**
 * permessage-deflate with only a single takeover (i.e. just `no_context_takeover`)
 */
public final class SingleTakeoverDeflateNegotiator extends WebSocketExtension {

  private boolean noContextTakeover;

  public SingleTakeoverDeflateNegotiator(Map<String, String> parameters) {
    this.noContextTakeover = parameters.containsKey("no_context_takeover");
  }

  @Override
  public final FrameExtension createClientDecoder() {
    // Both directions share the one flag, unlike ClientServerDeflateNegotiator, which reads a
    // separate flag for each side.
    return new DeflateDecoder(noContextTakeover);
  }

  @Override
  public final FrameExtension createServerDecoder() {
    return new DeflateDecoder(noContextTakeover);
  }

}
