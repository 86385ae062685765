package com.xk72.lib;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses an XML document with SAX and passes each element, with its text, to an XmlElementHandler.
 */
public final class XmlReader
{
    /**
     * Package-private: parse passes this reader to the text handler it builds.
     */
    final XmlElementHandler elementHandler;
    private boolean namespaceAware;

    public XmlReader(XmlElementHandler elementHandler) {
        this.elementHandler = elementHandler;
    }

    public final void setNamespaceAware(boolean namespaceAware) {
        this.namespaceAware = namespaceAware;
    }

    public final void parse(InputSource source) throws IOException, SAXException
    {
        // A new factory for each parse, so the namespace setting in force at the time of the call
        // applies.
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);

        final SAXParser parser;
        try {
            // The DTD named in the document type is not needed to read the elements, so it is
            // not fetched.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // External entities are not resolved either, so an entity reference cannot pull in
            // files or URLs from outside the document.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            // A failure to configure the parser surfaces as SAXException, so callers handle one
            // exception type.
            throw new SAXException(e);
        }

        final XmlTextHandler handler = new XmlTextHandler(this, (byte)0);
        // The lexical handler reports the CDATA bounds, so CDATA text is kept as it is.
        parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        // The same handler gets content events here and lexical events through the property set
        // above.
        parser.parse(source, handler);
    }
}
