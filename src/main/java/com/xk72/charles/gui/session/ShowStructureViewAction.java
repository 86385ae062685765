/*
 * Selects tab index 0 of the frame's navigator tabs; ShowSequenceViewAction uses index 1, so the
 * tabs must keep these positions.
 */
package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowStructureViewAction extends AbstractAction {
   final AbstractSessionFrame frame;

   ShowStructureViewAction(AbstractSessionFrame frame, String name) {
      super(name);
      this.frame = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.frame.navTabs.setSelectedIndex(0);
   }
}
