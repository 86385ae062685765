package com.xk72.amf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An AMF associative (ECMA) array: named values kept in the order they were read or added.
 * Equality is identity, so the writer's reference table matches only the same instance.
 */
public class AMFMixedArray implements TypedValue {
    
    /**
     * Insertion order is kept; replacing a value leaves its key where it was.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();
    
    @Override
    public String getType() {
        return "ECMA Array";
    }
    
    /**
     * A live view of the keys; changing the array while iterating it fails.
     */
    public final Iterable<String> getKeysInOrder() {
        return values.keySet();
    }
    
    public final int size() {
        return values.size();
    }
    
    /**
     * Null both for a missing key and for a key holding null; containsKey tells them apart.
     */
    public final Object get(final String key) {
        return values.get(key);
    }
    
    public final boolean containsKey(final String key) {
        return values.containsKey(key);
    }
    
    /**
     * Replaces the value of an existing key in place, or appends a new key at the end.
     */
    public final void put(final String key, final Object value) {
        values.put(key, value);
    }
    
    @Override
    public String toString() {
        return values.toString();
    }
}
