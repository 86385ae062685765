/*
 * Swing look and feel that reuses the current defaults but forces a single small font on every
 * component, with bold labels.
 */
package com.xk72.charles.gui;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public final class CharlesLookAndFeel extends LookAndFeel {

  @Override
  public final String getDescription() {
    return "Look and Feel for Charles";
  }

  @Override
  public final String getID() {
    return "charles";
  }

  @Override
  public final String getName() {
    return "Charles Look and Feel";
  }

  @Override
  public final UIDefaults getDefaults() {
    // Works on a clone so the installed look and feel's own defaults table is not edited.
    UIDefaults defaults = (UIDefaults)UIManager.getLookAndFeelDefaults().clone();
    FontUIResource fontResource = new FontUIResource("Arial,Sans-serif", Font.PLAIN, 11);
    // replace every font resource with the common font
    Enumeration enumeration = defaults.keys();
    while (enumeration.hasMoreElements()) {
      Object obj = enumeration.nextElement();
      Object value = defaults.get(obj);
      if (value instanceof FontUIResource) {
        defaults.put(obj, fontResource);
      }
    }
    // Set after the loop on purpose; put before it, the loop would replace this bold label font
    // with the plain 11-point one.
    defaults.put("Label.font", new FontUIResource("Dialog", Font.BOLD, 11));
    return defaults;
  }

  @Override
  public final boolean isNativeLookAndFeel() {
    return false;
  }

  @Override
  public final boolean isSupportedLookAndFeel() {
    return true;
  }
}
