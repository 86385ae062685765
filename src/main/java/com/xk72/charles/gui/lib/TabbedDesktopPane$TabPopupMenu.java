/*
 * Context menu for one tab, whose three actions act on the pane: close this frame, close every
 * other frame, or close all of them. Each goes through the pane's own removal path, so listeners
 * and layout stay in step.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

class TabbedDesktopPane$TabPopupMenu extends JPopupMenu {
    final TabbedDesktopPane pane;

    public TabbedDesktopPane$TabPopupMenu(final TabbedDesktopPane pane, final ContentFrame frame) {
      this.pane = pane;

      add(new AbstractAction("Close") {
        public void actionPerformed(ActionEvent e) {
          pane.removeFrame(frame);
        }
      });
      add(new AbstractAction("Close Others") {
        public void actionPerformed(ActionEvent e) {
          pane.closeOthers(frame);
        }
      });
      add(new AbstractAction("Close All") {
        public void actionPerformed(ActionEvent e) {
          pane.closeAll();
        }
      });
    }
  }
