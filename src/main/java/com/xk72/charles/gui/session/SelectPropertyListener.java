package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;

import javax.swing.SwingUtilities;

/**
 * Selects a node flagged with the "Select" property, then clears the flag so it selects only once.
 * The selection is made on the event thread, as the navigators' models are changed there: the
 * node is added on a proxy thread holding the session, which a model refiltering on the event
 * thread waits for.
 */
final class SelectPropertyListener implements ModelDescendantListener {
   private AbstractSessionFrame frame;

   SelectPropertyListener(AbstractSessionFrame frame) {
      this.frame = frame;
   }

   @Override
   public final void modelDescendantRemoved(ModelEvent event) {
   }

   @Override
   public final void modelDescendantAdded(ModelEvent event) {
      ModelNode subject = event.getSubject();
      if(subject.getProperty("Select") != null) {
         // Any non-null value counts as the request, including Boolean.FALSE.
         SwingUtilities.invokeLater(() -> this.frame.select(subject));
         subject.removeProperty("Select");
      }

   }

   @Override
   public final void modelDescendantChanged(ModelEvent event) {
      ModelNode source = (ModelNode)event.getSource();
      if(source.getProperty("Select") != null) {
         SwingUtilities.invokeLater(() -> this.frame.select(source));
         source.removeProperty("Select");
      }

   }
}
