package com.xk72.amf;

/**
 * An anonymous AMF object.
 */
public class AMFObject extends AMFMixedArray {
    
    @Override
    public String getType() {
        // SSLManager writes these as AMF3 objects, not as associative arrays.
        return "Object";
    }
}
