package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;

public class PropertyTreeTableNode extends DefaultTreeTableNode 
// end class definition
{
    private final BeanProperty propertyHelper;

    public PropertyTreeTableNode(BeanProperty propertyHelper)
        // begin constructor
    {
        // The node value is read once here; use writeValue rather than setting it directly, so the
        // bean and the node stay in step.
        super(propertyHelper.getName(), propertyHelper.getValue());
        this.propertyHelper = propertyHelper;
    } // end constructor

    public PropertyTreeTableNode(String name, Object bean, String property)
        // begin constructor
    {
        this(new BeanProperty(name, bean, property));
    } // end constructor

    /**
     * Re-reads the value from the property
     */
    private void refreshValue()
        // begin method refreshValue
    {
        setValue(propertyHelper.getValue());
    } // end method refreshValue

    public void writeValue(Object value) 
        // begin method writeValue
    {
        // Writes through to the bean, then re-reads through the getter, so the node shows what the
        // bean reports.
        propertyHelper.updateValue(value);
        refreshValue();
    } // end method writeValue

} // end class definition
