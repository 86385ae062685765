/*
 * Menu action that reads the active navigator's selected nodes when clicked and runs a
 * PublishAction over them with the same event.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PublishSelectedAction extends AbstractAction {
   final AbstractSessionFrame frame;

   PublishSelectedAction(AbstractSessionFrame frame, String name) {
      super(name);
      this.frame = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      ModelNode[] nodes = this.frame.activeNavigator().getSelectedNodes();
      (new PublishAction(nodes)).actionPerformed(event);
   }
}
