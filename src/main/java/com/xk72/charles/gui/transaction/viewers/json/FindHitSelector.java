package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.find.ModelNodeHit;

/**
 * Focuses the viewer's text and selects the range of a find hit.
 */
final class FindHitSelector implements Runnable {
   private ModelNodeHit hit;
   private JsonTextViewer viewer;

   FindHitSelector(JsonTextViewer viewer, ModelNodeHit hit) {
      this.viewer = viewer;
      this.hit = hit;
   }

   @Override
   public final void run() {
      this.viewer.delegate.getEditorPane().grabFocus();
      this.viewer.delegate.getEditorPane().select(this.hit.getStart(), this.hit.getEnd());
   }
}
