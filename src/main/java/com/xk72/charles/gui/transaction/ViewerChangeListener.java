/*
 * Responds to tab changes in a TransactionViewerPane. When the pane has a selection and its
 * updating flag is clear, the listener reselects the transaction view, finds the viewer for the
 * current selection among the pane's viewers, makes that viewer current and brings its tab to the
 * front.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ViewerChangeListener implements ChangeListener {
  private TransactionViewerPane owner;

  ViewerChangeListener(TransactionViewerPane owner) {
    this.owner = owner;
  }

  @Override
  public final void stateChanged(ChangeEvent changeEvent) {
    if (owner.selection != null && !owner.updating) {
      owner.selectTransactionView(false);

      TransactionViewer viewer = owner.findViewer(owner.selection, owner.viewers);
      owner.setCurrentViewer(viewer);

      // ensure that content is being shown
      if (owner.tabbedPane.getSelectedComponent() != viewer.getComponent())
        owner.tabbedPane.setSelectedComponent(viewer.getComponent());
    }
  }
}
