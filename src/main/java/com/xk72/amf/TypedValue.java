package com.xk72.amf;

/**
 * Base for all types of AMF value
 * 
 */
public interface TypedValue {
    public String getType();
}
