/*
 * Action that calls findNext on the frame's find dialog, the same dialog that ShowFindDialogAction
 * shows.
 */
package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FindNextAction extends AbstractAction {
   final AbstractSessionFrame frame;

   FindNextAction(AbstractSessionFrame frame) {
      super();
      this.frame = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.frame.findDialog.findNext();
   }
}
