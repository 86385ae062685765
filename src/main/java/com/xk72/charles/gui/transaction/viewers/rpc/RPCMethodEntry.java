/*
 * Holds one named RPC value with its type and default value, all stored as untyped objects.
 * toString returns the name, so anything that renders entries by toString shows that name, or null
 * while no name has been set.
 */
package com.xk72.charles.gui.transaction.viewers.rpc;

public final class RPCMethodEntry {
  private String name;
  private Object value;
  private Object valueType;
  private Object defaultValue;

  private String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final Object getValue() {
    return value;
  }

  public final void setValue(Object value) {
    this.value = value;
  }

  public final Object getValueType() {
    return valueType;
  }

  public final void setValueType(Object valueType) {
    this.valueType = valueType;
  }

  public final Object getDefaultValue() {
    return defaultValue;
  }

  public final void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  @Override
  public final String toString() {
    return name;
  }
}
