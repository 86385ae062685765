/*
 * Holds one parsed extension; a parameter given without = maps to null.
 */
package com.xk72.proxy.websocket;

import java.util.HashMap;
import java.util.Map;

public final class ExtensionToken {

  public String name;
  public Map<String, String> parameters = new HashMap<String, String>();

}
