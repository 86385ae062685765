/*
 * Keeps the record toggle in step with the recording session: it is selected while the new value
 * is non-null, and the tooltip offers to stop or start to match.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

final class RecordingButtonListener implements PropertyChangeListener {
  private AbstractButton button;
	private ToolbarHost host;

	RecordingButtonListener(ToolbarHost host, AbstractButton button) {
    this.button = button;
  }

  public final void propertyChange(PropertyChangeEvent event) {
    boolean selected = event.getNewValue() != null;
    button.setSelected(selected);
    button.setToolTipText((selected ? "Stop" : "Start") + " Recording");
  }
}
