/*
 * Contract for components that supply their own context menu.
 */
package com.xk72.charles.gui;

import javax.swing.JPopupMenu;

interface PopupMenuProvider {

  public JPopupMenu getPopupMenu();

}
