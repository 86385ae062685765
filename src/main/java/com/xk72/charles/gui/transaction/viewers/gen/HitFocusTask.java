/*
 * Runnable queued by ContentViewerBase.showHit: it focuses the owner delegate's editor pane and
 * then selects the hit's start-to-end range in it, reaching the pane through the owner's delegate
 * field at run time.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;

final class HitFocusTask implements Runnable
{
   private ModelNodeHit hit;
   private ContentViewerBase owner;

   HitFocusTask(ContentViewerBase owner, ModelNodeHit hit)
   {
      this.owner = owner;
      this.hit = hit;
   }

   @Override
   public final void run()
   {
      owner.delegate.getEditorPane().grabFocus();
      owner.delegate.getEditorPane().select(hit.getStart(), hit.getEnd());
   }
}
