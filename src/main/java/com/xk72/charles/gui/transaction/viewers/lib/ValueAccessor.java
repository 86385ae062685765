/*
 * Contract for reading, replacing and typing one displayed value, and for reporting whether it may
 * be edited.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

public interface ValueAccessor
// interface definition
{
    Object getValue();
    
    void updateValue(Object value);
    
    Class<?> getValueType();

    void setValueType(Class<?> valueType);
    
    boolean isEditable();
    
} // end interface definition
