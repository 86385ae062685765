/*
 * Menu action that reads the nodes selected in the frame's active navigator when clicked and runs
 * an AdvancedRepeatAction over them with the same event.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AdvancedRepeatSelectedAction extends AbstractAction {
   final AbstractSessionFrame frame;

   AdvancedRepeatSelectedAction(AbstractSessionFrame frame, String name) {
      super(name);
      this.frame = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      // The array is passed on unchecked, so a null or empty selection is left to
      // AdvancedRepeatAction to handle.
      ModelNode[] nodes = this.frame.activeNavigator().getSelectedNodes();
      (new AdvancedRepeatAction(nodes)).actionPerformed(event);
   }
}
