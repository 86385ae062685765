package com.xk72.amf;

/**
 * A value that stands for the single object it wraps, such as a Flex ObjectProxy.
 */
public interface ObjectWrapper {
    
    /**
     * Returns the single object this value stands for.
     */
    public Object getWrapped();
}
