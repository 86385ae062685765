/*
 * Action that makes the frame's find dialog visible; FindNextAction and FindPreviousAction then
 * work on that same dialog.
 */
package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowFindDialogAction extends AbstractAction {
   final AbstractSessionFrame frame;

   ShowFindDialogAction(AbstractSessionFrame frame) {
      super();
      this.frame = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.frame.findDialog.setVisible(true);
   }
}
