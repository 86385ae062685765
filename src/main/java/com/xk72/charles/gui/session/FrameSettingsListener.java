/*
 * Applies user interface setting changes to the frame this listener is keyed to. "autoScroll" sets
 * the frame's auto-scroll flag, "sequence.filterRegex" switches the sequence filter's regex mode,
 * and "sequence.maxTransactions" sets the row limit of the sequence list model. Any other property
 * name is ignored.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.session.selection.NodeListModel;
import com.xk72.lib.KeyedPropertyChangeListener;

import java.beans.PropertyChangeEvent;

final class FrameSettingsListener extends KeyedPropertyChangeListener {

  FrameSettingsListener(final UserInterfaceConfiguration conf, final AbstractSessionFrame keyed) {
    super(conf, keyed);
  }

  private static void applyPropertyChange(final AbstractSessionFrame f, final PropertyChangeEvent pce) {
    // The casts unbox the event's new value, so each property must arrive as a Boolean or an
    // Integer of the matching kind.
    if (pce.getPropertyName().equals("autoScroll"))
      f.autoScrollSequence = (Boolean) pce.getNewValue();
    else if (pce.getPropertyName().equals("sequence.filterRegex")) {
      // The flag is stored first, and then the main and secondary filters are both re-applied.
      f.sequenceFilterRegex = (Boolean) pce.getNewValue();
      AbstractSessionFrame.applyFilter(f);
      AbstractSessionFrame.applySecondaryFilter(f);
    } else if (pce.getPropertyName().equals("sequence.maxTransactions"))
      ((NodeListModel) f.sequenceNav.getModel()).setLimit((Integer) pce.getNewValue());
  }

  @Override
  public final void keyedPropertyChange(final Object keyed, final PropertyChangeEvent pce) {
    applyPropertyChange((AbstractSessionFrame) keyed, pce);
  }

  // package-level entry point; the extra argument is unused
  FrameSettingsListener(final UserInterfaceConfiguration conf, final AbstractSessionFrame keyed, byte unused) {
    this(conf, keyed);
  }

}
