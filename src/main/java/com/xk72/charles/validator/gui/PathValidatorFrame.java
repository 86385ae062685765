/*
 * Provides a node-view window that takes only Path objects and shows them in a
 * PathValidationPanel.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.frames.ModelNodeViewFrame;
import com.xk72.charles.gui.transaction.general.TransactionDetailsBase;
import com.xk72.charles.model.Path;

public final class PathValidatorFrame extends ModelNodeViewFrame {
   public PathValidatorFrame(NodeSelector nodeSelector) {
      super(nodeSelector);
   }

   /**
    * Any other object type, and null, is refused here.
    */
   @Override
   public final boolean accepts(Object object) {
      return object instanceof Path;
   }

   @Override
   protected final TransactionDetailsBase createDetailsPanel() {
      return new PathValidationPanel();
   }
}
