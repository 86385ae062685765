/*
 * Action tied to one session frame that saves its session through the frame's own save routine.
 */
package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SaveSessionAction extends AbstractAction {
   final AbstractSessionFrame frame;

   SaveSessionAction(AbstractSessionFrame frame) {
      super();
      this.frame = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      // Saves with saveAs false; SaveSessionAsAction passes true.
      this.frame.save(false);
   }
}
