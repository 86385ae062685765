/*
 * Menu action that reads the active navigator's selected nodes when clicked and runs a
 * ValidateAction over them with the same event.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ValidateSelectedAction extends AbstractAction {
   final AbstractSessionFrame frame;

   ValidateSelectedAction(AbstractSessionFrame frame, String name) {
      super(name);
      this.frame = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      ModelNode[] nodes = this.frame.activeNavigator().getSelectedNodes();
      (new ValidateAction(nodes)).actionPerformed(event);
   }
}
