package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.general.AbstractNodePanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidatorTransaction;

/**
 * Shows the validation of one response (its counts and messages) or the summary of several
 * selected nodes of a validation session.
 */
final class ValidationViewFrame extends AbstractValidatorFrame {
   ValidationViewFrame(NodeSelector selector) {
      super(selector);
   }

   @Override
   protected AbstractNodePanel createPanel() {
      // A plain ValidationSummaryModel, without the path row that PathValidationPanel adds at its
      // head.
      return new ValidationView(new ValidationSummaryModel(), this.session);
   }

   @Override
   public boolean accepts(Object object) {
      // A single response comes as the ValidatorTransaction itself, several selected nodes as an
      // array.
      return object instanceof ValidatorTransaction || object instanceof ModelNode[];
   }
}
