package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.protobuf.MessageType;
import com.xk72.protobuf.NoSuchMessageTypeException;
import com.xk72.protobuf.ProtobufDescriptors;
import com.xk72.util.StringUtils;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;

public class ProtobufViewerSupport {

    private ProtobufDescriptors descriptors;

    public ProtobufViewerSupport() {}

    public ProtobufViewerSupport(ProtobufDescriptors descriptors) {
        this.descriptors = descriptors;
    }

    /**
     * Parse failures from the stream are rethrown unchecked; type resolution happens before any
     * bytes are read.
     */
    public final com.xk72.charles.gui.transaction.viewers.protobuf.DecodedMessage parse(final String typeUrl, final ByteString bytes) {
        final MessageType messageType = resolveType(typeUrl);

        try {
            try (
                    final InputStream in = bytes.newInput()
            ) {
                return new com.xk72.charles.gui.transaction.viewers.protobuf.DecodedMessage(messageType.getTypeInfo(), messageType.parse(in));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private MessageType resolveType(final String typeUrl) {

        String host;
        String type;
        // The type name is everything after the last slash, so "type.googleapis.com/pkg.Msg" gives
        // host "type.googleapis.com" and type "pkg.Msg".
        final int sep = typeUrl.lastIndexOf('/');
        if (sep < 0) {
            host = null;
            type = typeUrl;
        } else {
            host = typeUrl.substring(0, sep);
            type = typeUrl.substring(sep + 1);
        }

        try {
            final ProtobufDescriptors resolved;
            // A URL without a slash leaves host null, so this call throws and control passes to
            // the fallback lookup in the default registry.
            if (host.equals("type.googleapis.com")) {
                resolved = descriptors;
            } else {
                final ProtobufConfiguration cfg = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
                resolved = AbstractProtocolBuffersViewer.getTypeRegistry()
                        .loadDescriptors(descriptors, cfg.isCacheDescriptors(), cfg.getHeuristicTTL(), host);
            }
            // Any failure while loading or looking up descriptors drops into the default-registry
            // fallbacks below.
            return resolved.findMessageType(type);
        } catch (Exception e) {
            try {
                return AbstractProtocolBuffersViewer.getTypeRegistry().getDefaultDescriptors().findMessageType(type);
            } catch (NoSuchMessageTypeException e2) {
                // try to look for the default type
                try {
                    // As a last resort the default registry is asked for its default type by
                    // passing null.
                    return AbstractProtocolBuffersViewer.getTypeRegistry().getDefaultDescriptors().findMessageType(null);
                } catch (NoSuchMessageTypeException e3) {
                    throw new RuntimeException(e2); // note -- this is the e2 from above, not e3 -- this is the one that we'll report back
                }
            }
        }
    }

    private ProtobufDescriptors resolveDescriptors(final String host) {
        if (host.equals("type.googleapis.com")) {
            return descriptors;
        } else {
            final ProtobufConfiguration cfg = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
            return AbstractProtocolBuffersViewer.getTypeRegistry().loadDescriptors(descriptors,
                    cfg.isCacheDescriptors(), cfg.getHeuristicTTL(), host);
        }
    }

    /**
     * Adds a character, which might be escaped, to the supplied <tt>StringBuilder</tt>.
     *
     * @param c  Character to escape and add.
     * @param sb <tt>StringBuilder</tt> to append to.
     */
    public static void appendEscaped(final char c, final StringBuilder sb) {
        switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#x27;");
                break;
            case '/':
                sb.append("&#x2F;");
                break;
            default:
                sb.append(c);
        }
    }

    /**
     * Escape a string of characters as required.
     *
     * @param s <tt>String</tt> to escape.
     * @return escaped <tt>String</tt>
     */
    public static String escapeHtml(final String s) {
        final StringBuilder sb;

        if (s == null) {
            return null;
        }

        sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            appendEscaped(s.charAt(i), sb);
        }

        return sb.toString();
    }

    /**
     * Unescape a string that contains standard HTML entities.
     *
     * See {@link #escapeHtml(String)} for the escapes handled.
     *
     * @param s <tt>String</tt> to unescape.
     * @return unescaped <tt>String</tt>
     */
    private static String unescapeHtml(final String s) {
        String str;

        if (s == null) {
            return null;
        }

        str = s;
        // Replacing "&amp;" first means a literal "&amp;lt;" turns into "<" instead of "&lt;", so
        // this does not exactly invert escapeHtml.
        str = StringUtils.replace(str, "&amp;", "&");
        str = StringUtils.replace(str, "&lt;", "<");
        str = StringUtils.replace(str, "&gt;", ">");
        str = StringUtils.replace(str, "&quot;", "\"");
        str = StringUtils.replace(str, "&#x27;", "'");  // replacement for &apos;
        str = StringUtils.replace(str, "&#x2F;", "/");

        return str;
    }

    /**
     * Converts newlines (CR, CR/LF pair or LF) to simple HTML <code>&lt;br&gt;</code> required for HTML display.
     *
     * @param s <tt>String</tt> to convert.
     * @return <tt>String</tt> containing the converted text.
     */
    private static String newlinesToBr(final String s) {
        String str;

        str = s;
        // CR/LF pairs must be replaced before lone LF and CR, or each pair would produce two
        // breaks.
        str = StringUtils.replace(str, "\r\n", "<br />");
        str = StringUtils.replace(str, "\n", "<br />");
        str = StringUtils.replace(str, "\r", "<br />");

        return str;
    }

    /**
     * Converts HTML <code>&lt;br&gt;</code> tags in a string to simple newlines (LF).
     *
     * @param s <tt>String</tt> to convert.
     * @return <tt>String</tt> containing the converted text.
     */
    private static String brToNewlines(final String s) {
        String str;

        str = s;
        str = StringUtils.replace(str, "<br />", "\n");
        str = StringUtils.replace(str, "<br/>", "\n");
        str = StringUtils.replace(str, "<br>", "\n");

        return str;
    }

    /**
     * Strips all HTML tags from a <tt>String</tt>.
     *
     * @param s Input <tt>String</tt>.
     * @return String with tags stripped.
     */
    public static String stripTags(final String s) {
        StringBuffer result;
        int start, startBracket, endBracket;

        result = new StringBuffer();
        startBracket = s.indexOf('<');
        start = 0;

        // Text between tags is kept and everything from '<' to the next '>' is dropped; "a<b>c"
        // gives "ac".
        while (startBracket != -1) {
            // find the matching bracket
            endBracket = s.indexOf('>', startBracket + 1);

            // unterminated tag: drop the rest of the string
            if (endBracket == -1) {
                result.append(s.substring(start, startBracket));
                start = s.length();
                break;
            }

            result.append(s.substring(start, startBracket));
            start = endBracket + 1;

            startBracket = s.indexOf('<', start);
        }

        result.append(s.substring(start));

        return result.toString();
    }

    private static String toHex(Color c) {
        String str, r, g, b;

        r = Integer.toHexString(c.getRed());
        g = Integer.toHexString(c.getGreen());
        b = Integer.toHexString(c.getBlue());

        // Each channel is zero-padded to two hex digits, so red 10 becomes "0a" and the colour
        // yields six digits without a leading '#'.
        str = new StringBuffer(10)
                .append(r.length() < 2 ? "0" : "")
                .append(r)
                .append(g.length() < 2 ? "0" : "")
                .append(g)
                .append(b.length() < 2 ? "0" : "")
                .append(b)
                .toString();

        return str;
    }

    /**
     * Parse an HTML color value into an AWT <tt>Color</tt>.
     */
    private static Color parseColor(String str) {
        Color color;
        int r, g, b;

        if (str.startsWith("#")) {
            str = str.substring(1);
        }

        // Expects at least six hex digits after an optional '#'; shorter input throws.
        r = Integer.parseInt(str.substring(0, 2), 16);
        g = Integer.parseInt(str.substring(2, 4), 16);
        b = Integer.parseInt(str.substring(4, 6), 16);

        color = new Color(r, g, b);

        return color;
    }
}
