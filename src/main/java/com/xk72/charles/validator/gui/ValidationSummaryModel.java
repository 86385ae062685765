/*
 * Builds the tree table that summarises validation results for the selected nodes. The constructor
 * creates a two-column model and the fixed branches: Requests with four count children, then
 * Warnings and Errors. setNodes counts the given nodes with a ValidationSummary and writes the
 * counts into those nodes. It lists each message under Warnings or Errors only when exactly one
 * ValidatorTransaction is selected. clear is simply setNodes(null).
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.general.TransactionDetailsBase;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidationSummary;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;

import java.util.List;

public class ValidationSummaryModel extends TransactionDetailsBase {
   /**
    * Root of the tree; buildTree hangs the three top-level branches under it.
    */
   protected DefaultTreeTableNode root;
   private final DefaultTreeTableModel model;
   private DefaultTreeTableNode requestsNode;
   private DefaultTreeTableNode warningsNode;
   private DefaultTreeTableNode errorsNode;

   public ValidationSummaryModel() {
      this.root = new DefaultTreeTableNode();
      this.model = new DefaultTreeTableModel(this.root);
      this.model.addColumn("Name");
      this.model.addColumn("Value", String.class);
      this.buildTree();
   }

   /**
    * Called from the constructor after the model exists. setNodes reads requestsNode, warningsNode
    * and errorsNode, so an override must still assign all three.
    */
   protected void buildTree() {
      this.requestsNode = createRequestsNode();
      this.root.add(this.requestsNode);
      this.warningsNode = new DefaultTreeTableNode("Warnings");
      this.root.add(this.warningsNode);
      this.errorsNode = new DefaultTreeTableNode("Errors");
      this.root.add(this.errorsNode);
   }

   @Override
   public final TreeTableModel getTreeTable() {
      return this.model;
   }

   @Override
   public void setNodes(ModelNode[] modelNodeSet) {
      ValidationSummary summary = new ValidationSummary();
      if (modelNodeSet != null) {
         summary.addNodes(modelNodeSet);
      }

      // The child indices 0 to 3 depend on the order in createRequestsNode: Valid, Invalid,
      // Failed, Waiting. Reordering those adds would put counts under the wrong labels.
      this.requestsNode.setValue(summary.getTotal());
      ((DefaultTreeTableNode)this.requestsNode.getChildAt(0)).setValue(summary.getValidCount());
      ((DefaultTreeTableNode)this.requestsNode.getChildAt(1)).setValue(summary.getInvalidCount());
      ((DefaultTreeTableNode)this.requestsNode.getChildAt(2)).setValue(summary.getFailedCount());
      ((DefaultTreeTableNode)this.requestsNode.getChildAt(3)).setValue(summary.getTotal() - summary.getCompletedCount());
      this.warningsNode.setValue(summary.getWarningCount());
      this.errorsNode.setValue(summary.getErrorCount());
      // The old message rows are dropped on every call, so a multi-node or empty selection leaves
      // both branches with counts only.
      this.warningsNode.removeAllChildren();
      this.errorsNode.removeAllChildren();
      // The messages themselves are listed when one validated response is shown.
      if (modelNodeSet != null && modelNodeSet.length == 1 && modelNodeSet[0] instanceof ValidatorTransaction) {
         ValidatorTransaction transaction = (ValidatorTransaction)modelNodeSet[0];
         addMessages(this.warningsNode, transaction.getWarnings());
         addMessages(this.errorsNode, transaction.getErrors());
      }
      // Called after all values and children have changed, so the table is refreshed once for the
      // whole update.
      this.model.update();
   }

   @Override
   public final void clear() {
      this.setNodes((ModelNode[])null);
   }

   // Each message node keeps its ValidatorMessage as user object for ValidationMouseListener.
   private static void addMessages(DefaultTreeTableNode parent, List<ValidatorMessage> messages) {
      for (ValidatorMessage message : messages) {
         String location = message.getLine() == null ? "" : "Line " + message.getLine() + (message.getCol() == null ? "" : ", column " + message.getCol());
         DefaultTreeTableNode node = new DefaultTreeTableNode(location, message.getMessage());
         node.setUserObject(message);
         parent.add(node);
      }
   }

   /**
    * Builds the Requests branch with its four children in the fixed order that setNodes indexes by
    * position.
    */
   private static DefaultTreeTableNode createRequestsNode() {
      DefaultTreeTableNode requests = new DefaultTreeTableNode("Requests");
      requests.add(new DefaultTreeTableNode("Valid"));
      requests.add(new DefaultTreeTableNode("Invalid"));
      requests.add(new DefaultTreeTableNode("Failed"));
      requests.add(new DefaultTreeTableNode("Waiting"));
      return requests;
   }
}
