package com.xk72.charles.gui;

import com.xk72.charles.gui.session.SessionFrame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * Enables a toolbar button only while the selected component is a session frame.
 */
final class SessionFrameEnabledListener implements PropertyChangeListener {

  private AbstractButton button;
  private ToolbarHost owner;

  SessionFrameEnabledListener(ToolbarHost owner, AbstractButton button) {
    this.button = button;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent evt) {
    // The property value must be a JComponent or null; any other type throws ClassCastException
    // here.
    JComponent component = (JComponent)evt.getNewValue();
    // A null value, meaning nothing is selected, disables the button.
    boolean enabled = component!=null && component instanceof SessionFrame;
    button.setEnabled(enabled);
  }
}
