/*
 * Opens compose editors for the nodes selected in the active navigator. Each Transaction, Path or
 * EditableTransaction gets its own compose action, and other node kinds are skipped. If nothing
 * was composed, because Alt was held, nothing was selected or no selected node qualified, a new
 * blank compose for the frame's session is opened instead.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.session.actions.ComposeNewAction;
import com.xk72.charles.gui.transaction.actions.PathComposeAction;
import com.xk72.charles.gui.transaction.actions.TransactionComposeAction;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ComposeSelectedAction extends AbstractAction {
   final AbstractSessionFrame frame;

   ComposeSelectedAction(AbstractSessionFrame frame, String name) {
      super(name);
      this.frame = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      ModelNode[] nodes = this.frame.activeNavigator().getSelectedNodes();
      // Holding Alt (ActionEvent.ALT_MASK) skips the selection and always composes a
      // new request.
      boolean altDown = (event.getModifiers() & ActionEvent.ALT_MASK) != 0;
      // Stays false for a selection holding only other node types, which sends control to the
      // blank-compose fallback.
      boolean composed = false;
      if(!altDown && nodes != null) {
         // Makes sure isReady runs at most once per click, even with several editable transactions
         // selected.
         boolean editsCommitted = false;

         for(int i = 0; i < nodes.length; ++i) {
            ModelNode node;
            if((node = nodes[i]) instanceof Transaction) {
               composed = true;
               (new TransactionComposeAction((Transaction)node)).actionPerformed(event);
            } else if(node instanceof Path) {
               composed = true;
               (new PathComposeAction((Path)node)).actionPerformed(event);
            } else if(node instanceof EditableTransaction) {
               composed = true;
               // Pending edits in the view panel are committed once, before the first editable
               // transaction is composed, so the composed copy includes them; isReady applies them.
               if(!editsCommitted && this.frame.currentViewPanel != null) {
                  this.frame.currentViewPanel.isReady();
                  editsCommitted = true;
               }

               (new TransactionComposeAction(((EditableTransaction)node).getTransaction())).actionPerformed(event);
            }
         }
      }

      if(!composed) {
         (new ComposeNewAction(this.frame.session)).actionPerformed(event);
      }

   }
}
