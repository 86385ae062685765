/*
 * Pushes a changed category configuration into the GUI context's category session; the event's new
 * value must be a CategoryConfiguration, otherwise the cast throws ClassCastException.
 */
package com.xk72.charles.gui;

import com.xk72.charles.config.CategoryConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class CategoryConfigListener implements PropertyChangeListener {
  private CharlesGUIContext target;

  CategoryConfigListener(CharlesGUIContext context) {
    target = context;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent evt) {
    target.categorySession.setConfiguration((CategoryConfiguration)evt.getNewValue());
  }
}
