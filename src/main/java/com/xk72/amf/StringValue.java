package com.xk72.amf;

/**
 * An AMF string. AMF3 keeps strings in a reference table, so a later occurrence of the same string
 * is read as a {@link StringReference} to this value.
 */
public class StringValue implements TypedValue {
    
    private final String value;
    
    /**
     * Null is not rejected, and getValue and toString then both return null.
     */
    public StringValue(final String value) {
        this.value = value;
    }
    
    public StringValue(final StringValue other) {
        this.value = other.value;
    }
    
    @Override
    public String getType() {
        return "String";
    }
    
    public final String getValue() {
        return value;
    }
    
    /**
     * Gives the bare text, so the value prints as the string itself.
     */
    @Override
    public String toString() {
        return value;
    }
}
