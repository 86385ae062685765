package com.xk72.lib;

import java.io.PrintWriter;
import java.util.Base64;
import java.util.Stack;

/**
 * Writes an XML document element by element. Attributes go on the element most recently started,
 * so they must be written before its content. Text written with writeText goes in a CDATA section
 * so that its whitespace survives reading; writeCharacters escapes the text instead.
 */
public final class XMLPrintWriter
{
    private static final String INDENT = "  ";

    private final PrintWriter out;
    /**
     * The names of the open elements, innermost on top; the stack's size is the indent depth of
     * the next tag.
     */
    private final Stack<String> elements = new Stack<String>();

    private boolean indenting;
    private boolean lineBreaks;

    /** True while the start tag of the current element is still open for attributes. */
    private boolean startTagOpen;
    /** True when the current element holds child elements, so its end tag goes on a new line. */
    private boolean hasChildElements;

    public XMLPrintWriter(PrintWriter out) {
        this.out = out;
    }

    public final void setIndenting(boolean indenting) {
        this.indenting = indenting;
    }

    public final void setLineBreaks(boolean lineBreaks) {
        this.lineBreaks = lineBreaks;
    }

    /**
     * A null version is written as 1.0; a null encoding is left out.
     */
    public final void writeXmlDeclaration(String version, String encoding)
    {
        // The version and encoding are written as given, without escaping.
        out.print("<?xml version=\"" + (version != null ? version : "1.0") + "\"");
        if (encoding != null) {
            out.print(" encoding=\"" + encoding + "\"");
        }
        out.print("?>");
        newLine();
    }

    /**
     * Writes a PUBLIC document type when publicId is given, otherwise a SYSTEM one. The internal
     * subset is written between brackets when not null.
     */
    public final void writeDocType(String rootElement, String publicId, String systemId, String internalSubset)
    {
        out.print("<!DOCTYPE " + rootElement);
        if (publicId != null) {
            out.print(" PUBLIC \"" + publicId + "\"");
            // A public id with no system id writes only the public one.
            if (systemId != null) {
                out.print(" \"" + systemId + "\"");
            }
        } else if (systemId != null) {
            out.print(" SYSTEM \"" + systemId + "\"");
        }
        if (internalSubset != null) {
            out.print(" [" + internalSubset + "]");
        }
        out.print(">");
        newLine();
    }

    public final void writeSystemDocType(String rootElement, String systemId) {
        writeDocType(rootElement, null, systemId, null);
    }

    public final void startElement(String name)
    {
        // A root element has no parent tag to close and no line to break.
        if (!elements.isEmpty()) {
            closeStartTag();
            // The first child moves to a new line after the parent's start tag; later children
            // follow the newline that endElement already wrote.
            if (!hasChildElements) {
                hasChildElements = true;
                newLine();
            }
        }
        // Indent depth is the number of open ancestors, so a child of the root gets one two-space
        // indent.
        indent(elements.size());
        out.print("<" + name);
        elements.push(name);
        startTagOpen = true;
        // Reset only after the parent's flag has been used above.
        hasChildElements = false;
    }

    /**
     * A null value writes nothing.
     */
    public final void writeAttribute(String name, String value)
    {
        if (value == null) {
            return;
        }
        // Writing content or a child closes the start tag, so no attribute can go on it
        // afterwards.
        if (!startTagOpen) {
            throw new IllegalStateException("Attribute " + name + " written after the content of <" + elements.peek() + ">");
        }
        // The value is escaped but the name is written as given.
        out.print(" " + name + "=\"" + escape(value, true) + "\"");
    }

    /**
     * A null text writes nothing.
     */
    public final void writeText(String text)
    {
        if (text == null) {
            return;
        }
        // Text "a]]>b" is written as <![CDATA[a]]]]><![CDATA[>b]]>.
        closeStartTag();
        // "]]>" would end the section, so it is split across two sections.
        out.print("<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>");
    }

    public final void writeCharacters(String text)
    {
        // Text goes inline with no line break or indent, so mixed content keeps its exact
        // characters.
        closeStartTag();
        out.print(escape(text, false));
    }

    public final void writeBase64(byte[] data)
    {
        closeStartTag();
        // Standard Base64 alphabet with padding and no line breaks.
        out.print(Base64.getEncoder().encodeToString(data));
    }

    public final void endElement()
    {
        // Closes the innermost open element; with none open, Stack.pop throws EmptyStackException.
        final String name = elements.pop();
        // An element with no content at all is written as an empty-element tag, e.g. <a/>.
        if (startTagOpen) {
            out.print("/>");
            startTagOpen = false;
        } else {
            // Only an end tag that follows child elements gets its own indented line; after text
            // it follows directly, as in <a>text</a>.
            if (hasChildElements) {
                indent(elements.size());
            }
            out.print("</" + name + ">");
        }
        newLine();
        // The parent holds at least this element.
        hasChildElements = true;
    }

    /**
     * Flushes the output. Elements still open are not closed.
     */
    public final void finish() {
        // The PrintWriter is left open.
        out.flush();
    }

    private void closeStartTag()
    {
        if (startTagOpen) {
            out.print(">");
            startTagOpen = false;
        }
    }

    private void newLine()
    {
        // Always \n, whatever the platform's line separator.
        if (lineBreaks) {
            out.print('\n');
        }
    }

    private void indent(int depth)
    {
        // Needs both settings, so that indenting alone never puts spaces between tags on one line.
        if (indenting && lineBreaks) {
            for (int i = 0; i < depth; i++) {
                out.print(INDENT);
            }
        }
    }

    /**
     * Text escapes &, < and >. Attribute values, always double-quoted, also escape the double
     * quote and line whitespace.
     */
    private static String escape(String s, boolean attribute)
    {
        final StringBuilder buf = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                // '>' is escaped too, so "]]>" never appears in escaped text.
                case '>': buf.append("&gt;"); break;
                // Single quotes are left alone, since attributes are always quoted with double
                // quotes.
                case '"':
                    if (attribute) {
                        buf.append("&quot;");
                    } else {
                        buf.append(c);
                    }
                    break;
                case '\n':
                case '\r':
                case '\t':
                    // Whitespace in an attribute value would be normalised to spaces when read.
                    if (attribute) {
                        // For example, a tab becomes &#9; and a newline becomes &#10;.
                        buf.append("&#").append((int)c).append(';');
                    } else {
                        buf.append(c);
                    }
                    break;
                default:
                    buf.append(c);
            }
        }
        return buf.toString();
    }
}
