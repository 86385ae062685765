package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;

/**
 * The validation summary of one Path (or Host) of a validation session, headed by the path.
 */
public final class PathValidationPanel extends ValidationSummaryModel {
   // Set by buildTree, which the superclass constructor calls, so it takes no initializer.
   private DefaultTreeTableNode pathNode;

   @Override
   protected void buildTree() {
      // Added before the superclass builds its rows, so the path row heads the summary.
      this.pathNode = new DefaultTreeTableNode("Path");
      this.root.add(this.pathNode);
      super.buildTree();
   }

   @Override
   public void setNodes(ModelNode[] nodes) {
      // Only a Path as the first node gives a name; a null or empty array, or any other node,
      // shows an empty value.
      this.pathNode.setValue(nodes != null && nodes.length > 0 && nodes[0] instanceof Path ? ((Path)nodes[0]).getFullPathName() : "");
      super.setNodes(nodes);
   }
}
