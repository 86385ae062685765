package com.xk72.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * An AMF strict (dense) array. Equality is identity, so the writer's reference table matches only
 * the same instance.
 */
public class AMFArray implements TypedValue {
    
    /**
     * Held in index order; set needs an existing index, add appends.
     */
    private final List<Object> values = new ArrayList<>();
    
    @Override
    public String getType() {
        return "Array";
    }
    
    public final int size() {
        return values.size();
    }
    
    public final Object get(final int index) {
        return values.get(index);
    }
    
    public final void set(final int index, final Object value) {
        // Throws IndexOutOfBoundsException unless index is below size; use add to grow the array.
        values.set(index, value);
    }
    
    public final void add(final Object value) {
        values.add(value);
    }
    
    @Override
    public String toString() {
        return values.toString();
    }
}
