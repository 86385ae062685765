/*
 * Keeps scroll and drag selection in step on a SelectAwareXHTMLPanel by remembering the panel's
 * last position. On each move it passes the change, old position minus new, to
 * autoScrollSelection. For example, a panel moving from y 0 to y -40 passes dy 40. Only position
 * changes matter here, so the other events are ignored.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

final class PositionListener implements ComponentListener {
  private int lastX;
  private int lastY;
  private SelectAwareXHTMLPanel panel;

  PositionListener(SelectAwareXHTMLPanel panel) {
    this.panel = panel;
    this.lastX = panel.getX();
    this.lastY = panel.getY();
  }

  @Override
  public final void componentShown(ComponentEvent e) {
  }

  @Override
  public final void componentResized(ComponentEvent e) {
  }

  @Override
  public final void componentMoved(ComponentEvent e) {
    int thisX = panel.getX();
    int thisY = panel.getY();
    // Only a real change in position is forwarded, and the stored position is then updated so the
    // next delta is measured from here.
    if(lastX != thisX || lastY != thisY) {
      panel.autoScrollSelection(lastX - thisX, lastY - thisY);
      lastX = thisX;
      lastY = thisY;
    }
  }

  @Override
  public final void componentHidden(ComponentEvent e) {
  }
}
