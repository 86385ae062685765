/*
 * Runnable that focuses a TextViewer's textArea and then selects the hit's start-to-end range in
 * it; the offsets are read from the hit only when it runs.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;

final class EditorHitFocusTask implements Runnable
{
   private ModelNodeHit hit;
   private TextViewer editor;

   EditorHitFocusTask(TextViewer editor, ModelNodeHit hit)
   {
      this.editor = editor;
      this.hit = hit;
   }

   @Override
   public final void run()
   {
      editor.textArea.grabFocus();
      editor.textArea.select(hit.getStart(), hit.getEnd());
   }
}
