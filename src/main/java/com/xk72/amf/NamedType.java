package com.xk72.amf;

/**
 * A type known by its class name.
 */
public interface NamedType {
    
    public String getClassName();
    
    public void setClassName(String className);
    
    /**
     * A dynamic type may hold properties beyond its declared ones.
     */
    public boolean isDynamic();
}
