package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AbstractSessionFrameClosure8 extends AbstractAction {
   final AbstractSessionFrame frame;

   AbstractSessionFrameClosure8(AbstractSessionFrame frame) {
      super();
      this.frame = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      // Saves with flag false; closure 9 passes true for the other save mode.
      this.frame.save(false);
   }
}
