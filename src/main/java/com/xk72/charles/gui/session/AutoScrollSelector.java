/*
 * Node selector that selects a given node in the frame only when the frame's auto-scroll settings
 * allow it; find hits are ignored.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;

final class AutoScrollSelector implements NodeSelector {
   private AbstractSessionFrame frame;

   AutoScrollSelector(AbstractSessionFrame frame) {
      this.frame = frame;
   }

   @Override
   public final boolean select(ModelNode node) {
      // Returns false without selecting if the navigator tabs aren't built yet, auto-scroll is
      // off, the node is an EditableTransaction, or the active navigator has selection disabled;
      // otherwise it returns the frame's own select result.
      return this.frame.navTabs == null || !this.frame.autoScrollSequence || node instanceof EditableTransaction || !this.frame.activeNavigator().isSelectionEnabled()?false:this.frame.select(node);
   }

   @Override
   public final void select(ModelNodeHit hit) {
   }
}
