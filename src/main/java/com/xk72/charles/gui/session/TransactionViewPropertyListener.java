/*
 * Passes the new value of a property change to the SessionFrame's transaction view panel as its
 * view mode.
 */
package com.xk72.charles.gui.session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class TransactionViewPropertyListener implements PropertyChangeListener {
   private SessionFrame frame;

   TransactionViewPropertyListener(SessionFrame frame) {
      this.frame = frame;
   }

   @Override
   public final void propertyChange(PropertyChangeEvent event) {
      // The new value must be an Integer; a null value or any other type throws here.
      int viewIndex = ((Integer)event.getNewValue()).intValue();
      this.frame.transactionViewPanel.setViewMode(viewIndex);
   }
}
