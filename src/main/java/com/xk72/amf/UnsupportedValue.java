package com.xk72.amf;

/**
 * The AMF0 unsupported marker, sent for values the sender could not encode.
 */
public final class UnsupportedValue implements TypedValue {
    
    /**
     * Holds no data, and each read creates a new instance.
     */
    @Override
    public String getType() {
        return "Unsupported";
    }
    
    @Override
    public String toString() {
        return "unsupported";
    }
}
