/*
 * Holds the text of an XML value as one immutable string, which getType labels "XML" and both
 * getXml and toString return unchanged.
 */
package com.xk72.amf;

/**
 * This is a special XML string representation.
 */
public final class XmlDocument implements TypedValue {
    
    private final String xml;
    
    public XmlDocument(final String xml) {
        this.xml = xml;
    }
    
    @Override
    public final String getType() {
        return "XML";
    }
    
    public final String getXml() {
        return xml;
    }
    
    @Override
    public final String toString() {
        return xml;
    }
}
