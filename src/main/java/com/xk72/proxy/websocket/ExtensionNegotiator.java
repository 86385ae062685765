/*
 * Parses WebSocket extension header values into tokens, then turns each token into a
 * WebSocketExtension chosen by its name. A value may list several extensions separated by commas.
 * Each extension takes semicolon-separated parameters in the form name or name=value. All values
 * are parsed before any conversion, so the result keeps the order in which the extensions were
 * offered.
 */
package com.xk72.proxy.websocket;

import com.xk72.proxy.websocket.deflate.ClientServerDeflateNegotiator;
import com.xk72.proxy.websocket.deflate.DeflateExtensionBuilder;
import com.xk72.proxy.websocket.deflate.SingleTakeoverDeflateNegotiator;

import java.util.ArrayList;
import java.util.List;

public final class ExtensionNegotiator {

  /**
   * One zero-length array is returned for every null or empty input.
   */
  private static final WebSocketExtension[] EMPTY_EXTENSIONS = new WebSocketExtension[0];

  public static WebSocketExtension[] parseExtensions(String[] extensions) {

    if (extensions == null || extensions.length == 0) {
      return EMPTY_EXTENSIONS;
    }

    List<ExtensionToken> parameters = new ArrayList<ExtensionToken>();
    for (String extension : extensions) {
      parseExtensionHeader(parameters, extension);
    }

    WebSocketExtension[] accepted = new WebSocketExtension[parameters.size()];
    int i = 0;
    for (ExtensionToken token : parameters) {

      WebSocketExtension negotiated;

      // Two names share SingleTakeoverDeflateNegotiator. Any other name is passed whole to
      // DeflateExtensionBuilder, so every token yields exactly one extension.
      negotiated = "permessage-deflate".equals(token.name) ? new ClientServerDeflateNegotiator(token.parameters) :
        "deflate-frame".equals(token.name) ?  new SingleTakeoverDeflateNegotiator(token.parameters) :
        "x-webkit-deflate-frame".equals(token.name) ?  new SingleTakeoverDeflateNegotiator(token.parameters) :
        new DeflateExtensionBuilder(token);

      accepted[i++] = negotiated;

    }

    return accepted;

  }

  /**
   * start marks where the current segment begins, token is the extension being built, and p holds
   * a parameter name still waiting for its value. The first segment of a token becomes its name,
   * and later segments become parameters. Values are only trimmed, never unquoted.
   */
  private static void parseExtensionHeader(List<ExtensionToken> results, String header) {

    ExtensionToken token = new ExtensionToken();

    String p = null;
    int start = 0;

    // Example: "permessage-deflate; client_max_window_bits=10, x-webkit-deflate-frame" gives
    // permessage-deflate with client_max_window_bits mapped to "10", then x-webkit-deflate-frame
    // with no parameters.
    for (int i = 0; i < header.length(); i++) {

      String value;
      char c = header.charAt(i);
      switch (c) {
        // A comma stores the last segment, appends the token and starts a new one.
        case ',':
          value = header.substring(start, i).trim();
          start = i + 1;
          if (token.name == null) {
            token.name = value;
          }
          else if (p == null) {
            token.parameters.put(value, null);
          }
          else {
            token.parameters.put(p, value);
            p = null;
          }
          results.add(token);
          token = new ExtensionToken();
          break;
        // A semicolon stores the segment but keeps building the same extension.
        case ';':
          value = header.substring(start, i).trim();
          start = i + 1;
          if (token.name == null) {
            token.name = value;
          }
          else if (p == null) {
            token.parameters.put(value, null);
          }
          else {
            token.parameters.put(p, value);
            p = null;
          }
          break;
        // An equals sign before any name, or a second one before the value is stored, throws
        // IllegalStateException.
        case '=':
          value = header.substring(start, i).trim();
          start = i + 1;
          if (token.name == null) {
            throw new IllegalStateException();
          }
          else if (p == null) {
            p = value;
          }
          else {
            throw new IllegalStateException();
          }
          break;
      }

    }

    // Text after the last separator is stored the same way, but the final token is added only if
    // that text is non-blank.
    String tail = header.substring(start).trim();
    if (!tail.isEmpty()) {

      if (token.name == null) {
        token.name = tail;
      }
      else if (p == null) {
        token.parameters.put(tail, null);
      }
      else {
        token.parameters.put(p, tail);
      }
      results.add(token);

    }


  }

  private static WebSocketExtension createExtension(ExtensionToken params) {

    return "permessage-deflate".equals(params.name) ? new ClientServerDeflateNegotiator(params.parameters) :
      "deflate-frame".equals(params.name) ?  new SingleTakeoverDeflateNegotiator(params.parameters) :
      "x-webkit-deflate-frame".equals(params.name) ?  new SingleTakeoverDeflateNegotiator(params.parameters) :
      new DeflateExtensionBuilder(params);

  }

}
