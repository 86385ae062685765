/*
 * A stateless value standing for AMF undefined, which the AMF3 writer emits as its own marker
 * byte.
 */
package com.xk72.amf;

/**
 * The AMF undefined value.
 */
public final class AmfUndefined implements TypedValue {
    
    @Override
    public String getType() {
        return "Undefined";
    }
    
    @Override
    public String toString() {
        return "undefined";
    }
}
