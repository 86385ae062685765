package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Popup menu for a {@link SelectAwareXHTMLPanel}. Its items are rebuilt by {@link #prepare} each
 * time it is shown, so they act on the selection at that moment.
 */
public abstract class SelectAwareXHTMLPopupMenu extends JPopupMenu {

  protected abstract void prepare(MouseEvent event);

  public void show(MouseEvent event) {
    // Items from the last showing are cleared first. A menu that prepare leaves empty is not
    // shown.
    removeAll();
    prepare(event);
    if (getComponentCount() > 0) {
      show(event.getComponent(), event.getX(), event.getY());
    }
  }
}
