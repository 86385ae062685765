/*
 * Central registry of the main window's menu actions and the View menu, looked up by key through
 * the ActionProvider interface. The actions are created once in the constructor and stay the same
 * objects; what changes is the action each one currently delegates to. resetActions detaches every
 * delegate and resets the View menu, and isFrameSelected answers by comparing with the frame's
 * selected child frame.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ActionProvider;
import com.xk72.charles.gui.lib.FrameHandle;
import com.xk72.charles.gui.lib.MenuAction;
import com.xk72.charles.gui.lib.SwitchingMenu;
import com.xk72.charles.gui.menus.ViewMenu;

public final class GUIActionRegistry implements ActionProvider {

  /**
   * These keys are matched by reference in getAction and getMenu, so a caller must pass these
   * exact String objects or equal literals, which Java interns to the same instance.
   */
  private static String clearKey = "clear";
  private static String exportKey = "export";
  private static String findKey = "find";
  private static String composeKey = "compose";
  private static String composeNewKey = "composeNew";
  private static String findNextKey = "findNext";
  private static String findPreviousKey = "findPrevious";
  private static String repeatKey = "repeatTransactionAction";
  private static String advancedRepeatKey = "advancedRepeatTransactionAction";
  private static String validateKey = "validateTransactionAction";
  private static String publishKey = "publishTransactionAction";
  private static String viewKey = "view";
  /**
   * Each MenuAction is a stable holder; callers attach the real behaviour later with setAction.
   */
  private MenuAction saveAction;
  private MenuAction saveAsAction;
  private MenuAction closeAction;
  public final MenuAction clearAction;
  private MenuAction exportAction;
  private MenuAction findAction;
  private MenuAction findNextAction;
  private MenuAction findPreviousAction;
  public final MenuAction composeAction;
  public final MenuAction composeNewAction;
  public final MenuAction repeatAction;
  public final MenuAction advancedRepeatAction;
  public final MenuAction validateAction;
  public final MenuAction publishGistAction;
  private ViewMenu viewMenu;
  private final CharlesFrame frame;

  public GUIActionRegistry(CharlesFrame frame) {
    saveAction = new MenuAction("Save Session", "Save the current Session");
    saveAsAction = new MenuAction("Save Session As\u2026", "Save the current Session in a new file");
    closeAction = new MenuAction("Close Session", "Close the current Session");
    clearAction = new MenuAction("Clear Session", "Clear the current Session");
    exportAction = new MenuAction("Export Session\u2026", "Export the current Session");
    findAction = new MenuAction("Find\u2026", "Find text in the current Session");
    findNextAction = new MenuAction("Find Next", "Go to next search result");
    findPreviousAction = new MenuAction("Find Previous", "Go to previous search result");
    composeAction = new MenuAction("Compose\u2026", "Compose a new request based on the selection");
    composeNewAction = new MenuAction("Compose New\u2026", "Compose a new request");
    repeatAction = new MenuAction("Repeat", "Repeat selected requests");
    advancedRepeatAction = new MenuAction("Repeat Advanced\u2026", "Repeat selected requests with options");
    validateAction = new MenuAction("Validate", "Validate selected responses");
    publishGistAction = new MenuAction("Publish Gist", "Publish selected requests and responses as a Gist");
    viewMenu = new ViewMenu("View");
    this.frame = frame;
  }

  // keys are compared by identity, callers pass the same interned constants
  @Override
  public final MenuAction getAction(String key) {
    // An unknown key, or an equal string built at runtime, falls through every check and yields
    // null.
    if (key == "save") return saveAction;
    if (key == "saveas") return saveAsAction;
    if (key == "close") return closeAction;
    if (key == clearKey) return clearAction;
    if (key == exportKey) return exportAction;
    if (key == findKey) return findAction;
    if (key == findNextKey) return findNextAction;
    if (key == findPreviousKey) return findPreviousAction;
    if (key == composeKey) return composeAction;
    if (key == composeNewKey) return composeNewAction;
    if (key == repeatKey) return repeatAction;
    if (key == advancedRepeatKey) return advancedRepeatAction;
    if (key == validateKey) return validateAction;
    if (key == publishKey) return publishGistAction;
    return null;
  }

  @Override
  public final SwitchingMenu getMenu(String key) {
    // The View menu is reachable only here; getAction has no key for it.
    if (key == viewKey) return viewMenu;
    return null;
  }

  @Override
  public final boolean isFrameSelected(FrameHandle frame) {
    // Reference comparison: only the exact selected frame object counts.
    if (frame==this.frame.getSelectedFrame()) return true;
    return false;
  }

  @Override
  public final void resetActions() {
    // Passing null detaches the current behaviour, leaving the menu entries present but with no
    // action behind them.
    saveAction.setAction(null);
    saveAsAction.setAction(null);
    closeAction.setAction(null);
    exportAction.setAction(null);
    clearAction.setAction(null);
    findAction.setAction(null);
    findNextAction.setAction(null);
    findPreviousAction.setAction(null);
    composeAction.setAction(null);
    composeNewAction.setAction(null);
    repeatAction.setAction(null);
    advancedRepeatAction.setAction(null);
    validateAction.setAction(null);
    publishGistAction.setAction(null);
    viewMenu.reset();
  }
}
