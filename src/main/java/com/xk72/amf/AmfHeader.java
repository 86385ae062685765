/*
 * Holds one header of an AMF message: its name, a must-understand flag that the reader sets from
 * any nonzero byte, and content that setContent may replace while the name and the flag stay
 * fixed.
 */
package com.xk72.amf;

/**
 * A header of an AMF message.
 */
public class AmfHeader {
    
    private final String name;
    private final boolean mustUnderstand;
    private Object content;
    
    public AmfHeader(final String name, final boolean mustUnderstand, final Object content) {
        this.name = name;
        this.mustUnderstand = mustUnderstand;
        this.content = content;
    }
    
    public final String getName() {
        return name;
    }
    
    public final boolean isMustUnderstand() {
        return mustUnderstand;
    }
    
    public final Object getContent() {
        return content;
    }
    
    public final void setContent(final Object content) {
        this.content = content;
    }
    
    @Override
    public String toString() {
        return name;
    }
}
