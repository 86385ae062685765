/*
 * Lets a caller ask an object to refresh itself, with no arguments.
 */
package com.xk72.charles.gui.session;

public interface Refreshable {

  public void refresh();

}
