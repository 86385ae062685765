/*
 * Scrolls the viewer's HTML panel to its end by asking it to show a zero-size rectangle at the
 * largest int y.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.Rectangle;

final class ScrollToEndTask implements Runnable {
  private WebSocketMessageViewer viewer;

  ScrollToEndTask(WebSocketMessageViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public final void run() {
    viewer.htmlPanel.scrollRectToVisible(new Rectangle(0, Integer.MAX_VALUE, 0, 0));
  }
}
