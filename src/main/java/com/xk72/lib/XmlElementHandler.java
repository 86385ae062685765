package com.xk72.lib;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Receives the elements read by an XmlReader. Each element's text arrives whole, with its
 * whitespace collapsed, when the element ends.
 */
public interface XmlElementHandler
{
    /**
     * Called as each element opens; that element's text is not given here but later, in
     * endElement.
     */
    void startElement(String name, Attributes attr) throws SAXException;

    void endElement(String name, String text) throws SAXException;
}
