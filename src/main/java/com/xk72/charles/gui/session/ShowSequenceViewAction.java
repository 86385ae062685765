/*
 * Selects tab index 1 of the frame's navigator tabs; ShowStructureViewAction uses index 0, so the
 * tabs must keep these positions.
 */
package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowSequenceViewAction extends AbstractAction {
   final AbstractSessionFrame frame;

   ShowSequenceViewAction(AbstractSessionFrame frame, String name) {
      super(name);
      this.frame = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.frame.navTabs.setSelectedIndex(1);
   }
}
