/*
 * Immutable pairing of a jcifs NTLM message with a name string, both set once in the constructor.
 */
package com.proxy.http;

import jcifs.ntlmssp.NtlmMessage;

public final class NtlmMessageHolder {
  private final NtlmMessage message;
  private final String name;

  public NtlmMessageHolder(NtlmMessage message, String name) {
    this.message = message;
    this.name = name;
  }

  public final NtlmMessage getMessage() {
    return message;
  }

  public final String getName() {
    return name;
  }
}
