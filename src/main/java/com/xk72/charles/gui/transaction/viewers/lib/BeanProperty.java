/*
 * Wraps one JavaBean property of an arbitrary object as a named value for the property tree table.
 * The constructor reads the current value through the property's getter via java.beans
 * introspection. updateValue calls the setter and then reads the value back, so the cached value
 * always comes from the getter. The type is looked up by introspection on every call rather than
 * stored. Every reflection failure is rethrown as an unchecked RuntimeException.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class BeanProperty extends NamedValue implements ValueAccessor
// end class definition
{
    private final Object bean;
    private final String propertyName;

    public BeanProperty(String name, Object bean, String property)
        // begin constructor
    {
        // super must be the first statement, so the value is read by a static helper from the
        // constructor arguments before the fields exist.
        super(name, readProperty(bean, property));
        this.bean = bean;
        this.propertyName = property;
    } // end constructor

    private static Object readProperty(Object bean, String property)
        // begin method readProperty
    {
        try
        {
            // The two-argument descriptor expects conventional get/is and set accessors on the
            // bean's runtime class; if they are missing it throws IntrospectionException.
            PropertyDescriptor pd = new PropertyDescriptor(property, bean.getClass());
            Method method = pd.getReadMethod();
            return method.invoke(bean);
        }
        catch (IntrospectionException e)
        {
            // Checked reflection failures are wrapped so callers need no throws clause; for
            // InvocationTargetException the getter's own exception is in the cause chain.
            throw new RuntimeException("Failed to instrospect property", e);
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException("Failed to instrospect property", e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException("Failed to instrospect property", e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException("Failed to instrospect property", e);
        }
    } // end method readProperty

    /**
     * Re-reads the value from the bean
     */
    private void reloadValue()
        // begin method reloadValue
    {
        setValue(readProperty(bean, propertyName));
    } // end method reloadValue

    @Override
    public final void updateValue(Object eValue)
    // begin method updateValue
    {
        try
        {
            PropertyDescriptor pd = new PropertyDescriptor(propertyName, bean.getClass());
            Method writeMethod = pd.getWriteMethod();
            writeMethod.invoke(bean, eValue);
        }
        catch (IntrospectionException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
        
        // The value is read back after the write, so a setter that normalises or rejects the input
        // leaves the cached value matching what the getter returns.
        reloadValue();
    } // end method updateValue

    @Override
    public final Class<?> getValueType()
    // begin method getValueType
    {
        try
        {
            PropertyDescriptor pd = new PropertyDescriptor(propertyName, bean.getClass());
            return pd.getPropertyType();
        }
        catch (IntrospectionException e)
        {
            throw new RuntimeException(e);
        }
    } // end method getValueType

    @Override
    public final boolean isEditable()
    // begin method isEditable
    {
        // Fixed at false, and setValueType refuses changes, so the type only ever comes from
        // introspection.
        return false;
    } // end method isEditable

    @Override
    public final void setValueType(Class<?> valueType)
    // begin method setValueType
    {
        throw new UnsupportedOperationException();
    } // end method setValueType

} // end class definition
