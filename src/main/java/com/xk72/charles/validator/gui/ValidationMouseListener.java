package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * A double click on a message row of the validation view selects the place in the validated
 * response body that the message points at.
 */
final class ValidationMouseListener extends MouseAdapter {
   private final ValidationView view;
   private final NodeSelector selector;

   ValidationMouseListener(ValidationView view, NodeSelector selector) {
      this.view = view;
      this.selector = selector;
   }

   @Override
   public void mouseClicked(MouseEvent e) {
      // A double click on the value column is taken by SelectionMouseListener, which shows the
      // whole message text.
      if (e.getClickCount() != 2 || e.isConsumed()) {
         return;
      }
      // Read at click time, so the message is located in the response shown now.
      ModelNode[] nodes = this.view.selectedNodes;
      // Messages are only listed when one validated response is shown.
      if (nodes == null || nodes.length != 1 || !(nodes[0] instanceof ValidatorTransaction)) {
         return;
      }
      // rowAtPoint gives -1 when the click is below the last row.
      int row = this.view.table.rowAtPoint(e.getPoint());
      TreePath path = row != -1 ? this.view.table.getTree().getPathForRow(row) : null;
      if (path == null || !(path.getLastPathComponent() instanceof DefaultTreeTableNode)) {
         return;
      }
      // Rows whose user object is not a ValidatorMessage are ignored.
      Object message = ((DefaultTreeTableNode)path.getLastPathComponent()).getUserObject();
      if (message instanceof ValidatorMessage) {
         // nodes[0] was checked above to be the ValidatorTransaction whose messages are listed.
         this.selector.select(ValidationView.locateMessage((ValidatorTransaction)nodes[0], (ValidatorMessage)message));
      }
   }
}
