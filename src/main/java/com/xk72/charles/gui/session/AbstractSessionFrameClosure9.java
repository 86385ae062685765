package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AbstractSessionFrameClosure9 extends AbstractAction {
   final AbstractSessionFrame frame;

   AbstractSessionFrameClosure9(AbstractSessionFrame frame) {
      super();
      this.frame = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      // Saves with flag true, the counterpart of closure 8.
      this.frame.save(true);
   }
}
