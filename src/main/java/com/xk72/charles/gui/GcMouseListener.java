/*
 * Requests a garbage collection with System.gc on each mouse click on the component it is attached
 * to.
 */
package com.xk72.charles.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class GcMouseListener extends MouseAdapter {
  private CharlesFrame frame;

  GcMouseListener(CharlesFrame frame) {}

  public final void mouseClicked(MouseEvent e) {
    System.gc();
  }
}
