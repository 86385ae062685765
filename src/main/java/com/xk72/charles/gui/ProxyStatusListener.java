package com.xk72.charles.gui;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

/**
 * Reports each proxied request on the status line as it arrives.
 */
final class ProxyStatusListener extends ProxyAdapter {

  private CharlesFrame frame;

  ProxyStatusListener(CharlesFrame frame) {
    super();
    this.frame = frame;
  }

  @Override
  public final void receivedRequest(ProxyEvent event) {
    // The event's string form is the status text; a null string is skipped rather than shown.
    String status = event.toString();
    if (status!=null) frame.ctx.status(status);
  }
}
