/*
 * Applies the display font settings when the user interface configuration changes, reading the
 * font name and size from the event's new value.
 */
package com.xk72.charles.gui;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.util.CollectionUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class FontChangeListener implements PropertyChangeListener {
  private InitUiTask owner;

  FontChangeListener(InitUiTask task) {}

  public final void propertyChange(PropertyChangeEvent evt) {
    final UserInterfaceConfiguration cfg = (UserInterfaceConfiguration) evt.getNewValue();
    final String newFont = cfg.getDisplayFont();
    final Integer newSize = cfg.getDisplayFontSize();

    // No font and Integer.MAX_VALUE as size mean nothing is to be applied
    final boolean nullFont = CollectionUtil.equal(null, newFont);
    final boolean defaultSize = CollectionUtil.equal(Integer.valueOf(Integer.MAX_VALUE), newSize);

    // The settings are applied unless both are at their defaults. For example, a null font with
    // size 12 is still applied, and only a null font together with MAX_VALUE skips the call.
    if (!nullFont || !defaultSize)
      UIUtils.applyFontSettings(newFont, newSize);
  }
}
