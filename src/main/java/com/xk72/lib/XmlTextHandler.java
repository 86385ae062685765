/*
 * Collects the text of each element during SAX parsing and hands the element name and that text to
 * context.elementHandler. A stack saves the enclosing element's buffer and space flag at each
 * start tag and restores them at the end tag, so a child's text never lands in its parent's.
 * Outside CDATA, each chunk is trimmed and joined to the previous text with a single space when
 * whitespace separated them.
 */
package com.xk72.lib;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

final class XmlTextHandler
    extends DefaultHandler
    implements LexicalHandler
{
    private final Stack<TextState> elementStack = new Stack<TextState>();

    private StringBuffer text;
    private boolean inCdata;
    private boolean needsSpace;

    private XmlReader context;

    private XmlTextHandler(XmlReader context) {
        this.context = context;
    }

    XmlTextHandler(XmlReader context, byte ignored) {
        this(context);
    }

    public final void startElement(String uri, String name, String qName, Attributes attr)
        throws SAXException
    {
        elementStack.push(new TextState(text, needsSpace));
        text = new StringBuffer();
        context.elementHandler.startElement(name, attr);
        // Reset so that the child's first chunk gets no space carried over from the parent.
        needsSpace = false;
    }

    public final void endElement(final String uri, final String name, final String qName)
        throws SAXException
    {
        context.elementHandler.endElement(name, text.toString());
        final TextState ts = elementStack.pop();
        text = ts.text;
        needsSpace = ts.endedWithSpace;
    }

    public final void characters(final char[] ch, final int start, final int length)
    {
        final String s = new String(ch, start, length);
        if (s.length() == 0) {
            return;
        }

        // Example: the chunks " hello " then "world" build " hello world"; the first starts with
        // whitespace, and its trailing space sets needsSpace for the second.
        if (needsSpace || s.charAt(0) <= ' ') {
            text.append(' ');
        }

        if (inCdata) {
            text.append(s);
            // CDATA is kept verbatim and sets no pending space.
            needsSpace = false;
        } else {
            text.append(s.trim());
            //
            // Remember if the text ended with whitespace, so we can know whether to add a space before the next text
            //
            needsSpace = s.length() > 0 && s.charAt(s.length() - 1) <= ' ';
        }
    }

    /**
     * Comments are dropped.
     */
    public final void comment(final char[] ch, final int start, final int length) {

    }

    public final void startCDATA() {
        inCdata = true;
    }

    public final void endCDATA() {
        inCdata = false;
    }

    public final void startEntity(final String name) {

    }

    public final void endEntity(final String name) {

    }

    public final void startDTD(final String name, final String publicId, final String systemId) {

    }

    public final void endDTD() {

    }
}
