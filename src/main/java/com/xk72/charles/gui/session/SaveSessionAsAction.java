/*
 * Action tied to one session frame that saves its session through the frame's save routine under a
 * chosen name.
 */
package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SaveSessionAsAction extends AbstractAction {
   final AbstractSessionFrame frame;

   SaveSessionAsAction(AbstractSessionFrame frame) {
      super();
      this.frame = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      // Saves with saveAs true, the counterpart of SaveSessionAction.
      this.frame.save(true);
   }
}
