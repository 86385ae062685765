/*
 * Contract for looking up menu actions and switching menus by name, checking whether a given frame
 * handle is the selected one, and resetting all actions.
 */
package com.xk72.charles.gui.lib;

public interface ActionProvider
{
  public static final String SAVE = "save";
  public static final String CLOSE = "close";
  public static final String SAVE_AS = "saveas";

  public MenuAction getAction(String action);
  public SwitchingMenu getMenu(String menu);

  public boolean isFrameSelected(FrameHandle fileJInternalFrame);
  public void resetActions();
}
