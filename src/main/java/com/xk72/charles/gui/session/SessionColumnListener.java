package com.xk72.charles.gui.session;

import com.xk72.charles.gui.session.selection.NodeListModel;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * The sequence filter matches the text of the visible columns, so showing or hiding a column
 * re-applies it. Only the model the frame still shows is refiltered.
 */
final class SessionColumnListener implements TableColumnModelListener {

  private AbstractSessionFrame frame;

  /**
   * The list model this listener was registered for.
   */
  private NodeListModel model;

  SessionColumnListener(final AbstractSessionFrame f, final NodeListModel model) {
    this.frame = f;
    this.model = model;
  }

  private void columnsChanged() {
    // An identity check: a listener left on a model the frame no longer shows does nothing.
    if (this.frame.sequenceNav.getModel() == this.model) {
      AbstractSessionFrame.applyFilter(this.frame);
    }
  }

  public final void columnAdded(final TableColumnModelEvent e) {
    columnsChanged();
  }

  public final void columnRemoved(final TableColumnModelEvent e) {
    columnsChanged();
  }

  // order, width and selection of the columns do not change what the filter sees
  public final void columnMoved(final TableColumnModelEvent e) {
  }

  /**
   * Column widths do not change the filter, so no refiltering is needed.
   */
  public final void columnMarginChanged(final ChangeEvent e) {
  }

  public final void columnSelectionChanged(final ListSelectionEvent e) {
  }

}
