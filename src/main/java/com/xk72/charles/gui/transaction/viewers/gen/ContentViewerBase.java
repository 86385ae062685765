/*
 * Lets text viewers share one AbstractContentViewer delegate. Subclasses turn body text into a
 * view through createContentView, and clear resets the delegate by passing it null content. A find
 * hit is shown by focusing the delegate's editor pane and selecting the hit's range there, on the
 * Swing event thread.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.AbstractContentViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;

import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

/**
 * Base for text viewers that delegate display to an AbstractContentViewer and support find hits in its
 * pane.
 */
public abstract class ContentViewerBase extends AbstractViewer
{
   protected AbstractContentViewer delegate;

   public ContentViewerBase(AbstractContentViewer delegate)
   {
      this.delegate = delegate;
   }

   @Override
   public final void clear()
   {
      super.clear();
      delegate.setContentAndGetView(null);
   }

   protected final ViewerComponent createContentView(String content)
   {
      return delegate.setContentAndGetView(content);
   }

   @Override
   public final Integer findHitOffset(ModelNodeHit hit)
   {
      // Hits whose getWhere is 2 or 8 map to offset 0; any other value gives null.
      return (hit.getWhere() == 2 || hit.getWhere() == 8) ? 0 : null;
   }

   @Override
   public final void showHit(ModelNodeHit hit)
   {
      // Queued with invokeLater so the focus change and selection run on the event thread.
      SwingUtilities.invokeLater(new HitFocusTask(this, hit));
   }

   @Override
   public final void addMouseListener2(MouseListener listener)
   {
      // Listeners attach to the delegate's editor pane, not to this viewer.
      delegate.getEditorPane().addMouseListener(listener);
   }
}
