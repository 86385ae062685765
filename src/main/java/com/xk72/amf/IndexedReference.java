package com.xk72.amf;

/**
 * A value read as a reference to an earlier entry in an AMF reference table.
 */
public interface IndexedReference {
    
    public int getIndex();
    
    public void setIndex(int index);
    
    /**
     * The value this reference points at in the reference table.
     */
    public TypedValue getReferenced();
}
