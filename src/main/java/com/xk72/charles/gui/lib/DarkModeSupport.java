/*
 * Reads the Aqua appearance from a component's "Aqua.appearance" client property and reports when
 * it changes. The appearance object is handled only as Object, so isDark, isHighContrast and
 * getColors are called by reflection. A missing property or any failure reads as not dark, not
 * high contrast or no colors.
 */
package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DarkModeSupport
{
  public DarkModeSupport()
  {
  }
  
  public static void addAppearanceListener(JComponent c, ChangeListener listener)
  {
    // Under any other look and feel no listener is added, so it never fires.
    if (!UIUtils.isAqua())
      return;
    // Each property change becomes a ChangeEvent whose source is the component.
    c.addPropertyChangeListener("Aqua.appearance", e -> fireAppearanceChange(e, listener));
  }

  private static void fireAppearanceChange(PropertyChangeEvent e, ChangeListener listener)
  {
    listener.stateChanged(new ChangeEvent(e.getSource()));
  }

  public static boolean isDarkAppearance(JComponent c)
  {
    Object appearance = c.getClientProperty("Aqua.appearance");
    if (appearance == null)
      return false;

    try
    {
      // A missing method or any exception from the call falls into the catch and gives false.
      Method m = appearance.getClass().getMethod("isDark");
      Object isDark = m.invoke(appearance);
      // A null or non-Boolean result counts as false.
      return Boolean.TRUE.equals(isDark);
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  private static boolean isHighContrast(JComponent c)
  {
    Object appearance = c.getClientProperty("Aqua.appearance");
    if (appearance == null)
      return false;

    try
    {
      Method m = appearance.getClass().getMethod("isHighContrast");
      Object isHigh = m.invoke(appearance);
      return Boolean.TRUE.equals(isHigh);
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  private static Map<String, Color> getAppearanceColors(JComponent c)
  {
    Object appearance = c.getClientProperty("Aqua.appearance");
    if (appearance == null)
      return null;

    try
    {
      Method m = appearance.getClass().getMethod("getColors");
      Object colors = m.invoke(appearance);
      
      // Only the Map type is checked; its keys and values are cast without checks.
      if (!(colors instanceof Map))
        return null;
          
      return (Map<String, Color>)colors;
    }
    catch (Exception ex)
    {
      return null;
    }
  }
}
