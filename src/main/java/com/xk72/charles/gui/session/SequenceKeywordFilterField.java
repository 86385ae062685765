package com.xk72.charles.gui.session;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * The sequence keyword filter field. The down arrow moves the focus on to the sequence list, so
 * the user can go from typing a filter to browsing what it matched.
 */
class SequenceKeywordFilterField extends JTextField {
   final AbstractSessionFrame frame;

   SequenceKeywordFilterField(AbstractSessionFrame frame, int columns) {
      super(columns);
      this.frame = frame;
   }

   @Override
   protected void processKeyEvent(KeyEvent event) {
      // Only key presses are taken. Releases and typed events still reach the field, and the key
      // is left alone while there is no sequence list.
      if (event.getID() == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_DOWN && this.frame.sequenceNav != null) {
         this.frame.sequenceNav.getComponent().requestFocusInWindow();
         // Consumed so the text field does not handle the same key press as well.
         event.consume();
         return;
      }
      super.processKeyEvent(event);
   }
}
