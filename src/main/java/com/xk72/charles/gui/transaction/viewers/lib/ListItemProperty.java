package com.xk72.charles.gui.transaction.viewers.lib;

import java.util.List;

/**
 * Editable view of one slot of a list. Edits write through to the list at the fixed index.
 */
public final class ListItemProperty extends NamedValue implements ValueAccessor
// end class definition
{
    private final List<Object> items;
    private final int index;
    private Class<?> valueType;

    public ListItemProperty(String name, List<Object> items, int index)
        // begin constructor
    {
        super(name, items.get(index));
        this.items = items;
        this.index = index;
        // The type comes from the initial element and stays null for a null element unless
        // setValueType is called. Later updates never change it.
        valueType = getValue() != null ? getValue().getClass() : null;
    } // end constructor

    /**
     * Re-reads the value from the item list
     */
    private void reloadValue()
        // begin method reloadValue
    {
        setValue(items.get(index));
    } // end method reloadValue

    @Override
    public final void updateValue(Object newValue)
    // begin method updateValue
    {
        // Writes first, then re-reads, so the shown value is whatever the list actually holds.
        items.set(index, newValue);
        reloadValue();
    } // end method updateValue

    @Override
    public final Class<?> getValueType()
    // begin method getValueType
    {
        return valueType;
    } // end method getValueType

    @Override
    public final boolean isEditable()
    // begin method isEditable
    {
        return true;
    } // end method isEditable

    @Override
    public final void setValueType(Class<?> valueType)
    // begin method setValueType
    {
        this.valueType = valueType;
    } // end method setValueType

} // end class definition
