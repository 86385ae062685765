package com.xk72.charles.gui.transaction.viewers.lib;

import java.util.Map;

/**
 * Editable view of one map entry, keyed initially by its name. Value and key changes write through
 * to the map.
 */
public final class MapEntryProperty extends NamedValue implements ValueAccessor
    // end definition
{
    private final Map<String,Object> map;
    private String key;
    private Class<?> valueType;
    private boolean enabled;

    public MapEntryProperty(String name, Map<String,Object> map, boolean enabled)
        // begin constructor
    {
        // A missing key reads as null, the same as a key mapped to null.
        super(name, map.get(name));
        this.map = map;
        this.key = name;
        valueType = getValue() != null ? getValue().getClass() : null;
        this.enabled = enabled;
    } // end constructor

    /**
     * Re-reads the value from the items list
     */
    private void reloadValue()
        // begin method reloadValue
    {
        setValue(map.get(key));
    } // end method reloadValue

    @Override
    public final void updateValue(Object newValue)
    // begin method updateValue
    {
        map.put(key, newValue);
        reloadValue();
    } // end method updateValue

    @Override
    public final Class<?> getValueType()
    // begin method getValueType
    {
        return valueType;
    } // end method getValueType

    private String getKey()
        // begin method getKey
    {
        return key;
    } // end method getKey

    public final void setKey(String newKey)
        // begin method setKey
    {
        // Renaming to the same key does nothing, and newKey must not be null. Otherwise the entry
        // moves to the new key, overwriting any entry already there, and the display name follows.
        if (!newKey.equals(key))
            // begin equals check
        {
            // remove returns null for an absent key, so a null mapping is then created under the
            // new key.
            Object object = map.remove(key);
            this.key = newKey;
            map.put(key, object);
            this.name = newKey;
        } // end equals check
    } // end method setKey

    public final boolean isEnabled()
        // begin method isEnabled
    {
        return enabled;
    } // end method isEnabled

    private void setEnabled(boolean enabled)
        // begin method setEnabled
    {
        this.enabled = enabled;
    } // end method setEnabled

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
