package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidationTask;

public final class ValidatorSessionAction extends ValidationTask {
   private ValidatorSessionFrame frame;

   public ValidatorSessionAction(ModelNode[] nodeSet) {
      super(nodeSet);
   }

   @Override
   protected final void prepareSession() {
      // The frame must exist before shouldValidate or onTransactionDone are called, since both
      // dereference it without a null check.
      this.frame = new ValidatorSessionFrame(this.session);
      CharlesFrame.getInstance().addFrame(this.frame);
   }

   @Override
   protected final boolean shouldValidate() {
      return !this.frame.isClosed();
   }

   @Override
   protected final void onTransactionDone() {
      // Refreshes the frame name after each transaction so its progress is visible.
      this.frame.updateName();
   }

   @Override
   protected final void onValidationDone() {
   }
}
