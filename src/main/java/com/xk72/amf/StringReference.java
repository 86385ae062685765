/*
 * A StringValue that stands for an earlier string by position. It keeps both the index and the
 * referenced value, reports its type as "String Reference", and returns the target through
 * getReferenced.
 */
package com.xk72.amf;

/**
 * A string value that refers to another string by index.
 * 
 */
public final class StringReference extends StringValue implements IndexedReference {
    
    private int index;
    private final StringValue referenced;
    
    public StringReference(final int index, final StringValue referenced) {
        // The referenced value goes both to StringValue's constructor and to this class's own
        // field.
        super(referenced);
        this.index = index;
        this.referenced = referenced;
    }
    
    @Override
    public final String getType() {
        return "String Reference";
    }

    @Override
    public final int getIndex() {
        return index;
    }

    @Override
    public final void setIndex(final int index) {
        this.index = index;
    }
    
    @Override
    public final TypedValue getReferenced() {
        return referenced;
    }
}
