/*
 * Passes "title" property changes to TabTitleSync, casting the event source to ContentFrame and
 * the new value to String; other property changes are ignored.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class TitleChangeListener implements PropertyChangeListener {
  private TabTitleSync tabTitleSync;

  TitleChangeListener(TabTitleSync tabTitleSync) {
    this.tabTitleSync = tabTitleSync;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent event) {
    if(event.getPropertyName().equals("title")) {
      tabTitleSync.setTabTitle((ContentFrame)event.getSource(), (String)event.getNewValue());
    }
  }
}
