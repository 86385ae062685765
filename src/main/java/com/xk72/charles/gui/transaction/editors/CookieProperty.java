package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.Cookie;

/**
 * An editable property of a cookie
 */
public abstract class CookieProperty {

  /**
   * The cookie whose attribute the subclass reads and writes.
   */
  final protected Cookie cookie;

  private String name;

  /**
   * @param treeModel The tree model
   * @param object    The cookie that owns this property
   * @param name      The property name
   */
  public CookieProperty(CookieTreeTableModel treeModel, Cookie object, String name) {
    this.cookie = object;
    this.name = name;
  }

  /**
   * Gets the name of the property
   */
  public final String getName() {
    return this.name;
  }

  /**
   * Gets the current value of the property
   */
  public abstract Object getValue();

  /**
   * Stores value on the cookie; each subclass casts it to the type it expects.
   */
  public abstract void setValue(Object value);

  @Override
  public String toString() {
    // The name is what the tree shows for this node.
    return this.name;
  }

}
