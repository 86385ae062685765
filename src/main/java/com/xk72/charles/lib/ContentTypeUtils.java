package com.xk72.charles.lib;

import com.xk72.proxy.Fields;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Content-Type and charset helpers for message headers, and the text form of message bodies.
 */
public final class ContentTypeUtils {

    /**
     * Used for text whose charset is not named or not supported; every byte maps to one char, so
     * decoding and encoding again gives back the same bytes.
     */
    private static final String DEFAULT_CHARSET = "ISO-8859-1";

    /**
     * These are the tspecials of RFC 2045. A parameter value holding any of them, a control
     * character, a space or non-ASCII text must be quoted.
     */
    private static final String TSPECIALS = "()<>@,;:\\\"/[]?=";

    private ContentTypeUtils() {
    }

    /**
     * The whole Content-Type header value, parameters included; null without headers or header.
     */
    public static String getContentType(Fields headers) {
        return headers != null ? headers.getField("Content-Type") : null;
    }

    /**
     * The media type of the Content-Type header in lower case without parameters, e.g. "text/html".
     */
    public static String getMimeType(Fields headers) {
        return getMimeType(getContentType(headers));
    }

    public static String getMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semi = contentType.indexOf(';');
        // The part before the first ';' is trimmed and lower-cased. For example "Text/HTML;
        // charset=utf-8" gives "text/html", and a blank type gives null.
        String mimeType = (semi >= 0 ? contentType.substring(0, semi) : contentType).trim().toLowerCase(Locale.ROOT);
        return mimeType.length() > 0 ? mimeType : null;
    }

    /**
     * The media type of a message; a response without a Content-Type is given the type its path's
     * file extension suggests. A request path names the response's resource, so it says nothing
     * about a request body.
     */
    public static String getMimeType(Fields headers, boolean request, String path) {
        String mimeType = getMimeType(headers);
        if (mimeType == null && !request && path != null) {
            // The query is cut off first. For example "/a/b.json?x=1.html" looks up "b.json".
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            FileNameMap fileNameMap = URLConnection.getFileNameMap();
            mimeType = fileNameMap.getContentTypeFor(path.substring(path.lastIndexOf('/') + 1));
        }
        return mimeType;
    }

    /**
     * The charset parameter of the Content-Type header, or null if there is none.
     */
    public static String getCharset(Fields headers) {
        return getCharset(getContentType(headers));
    }

    /**
     * The charset parameter of a Content-Type value, unquoted, or null if there is none. For example
     * "text/plain; charset=\"UTF-8\"" gives "UTF-8".
     */
    public static String getCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        String[] parts = contentType.split(";");
        // The loop starts at 1 to skip the media type. The first charset parameter wins.
        for (int i = 1; i < parts.length; i++) {
            String param = parts[i].trim();
            int eq = param.indexOf('=');
            if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                String value = param.substring(eq + 1).trim();
                // Only the outer quotes are removed; escapes inside are not undone. charset=""
                // gives null.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value.length() > 0 ? value : null;
            }
        }
        return null;
    }

    /**
     * The charset to read or write a body in: a byte order mark at the start of the body wins,
     * then the charset the headers name, then UTF-8 for JSON, JavaScript and XML types, which
     * default to it, then ISO-8859-1.
     */
    public static String detectCharset(Fields headers, byte[] body) {
        if (body != null) {
            // These are the UTF-8 (EF BB BF), UTF-16BE (FE FF) and UTF-16LE (FF FE) marks. The
            // mark stays in the body, and these decoders keep it as a leading U+FEFF.
            if (body.length >= 3 && (body[0] & 0xff) == 0xef && (body[1] & 0xff) == 0xbb && (body[2] & 0xff) == 0xbf) {
                return "UTF-8";
            }
            if (body.length >= 2 && (body[0] & 0xff) == 0xfe && (body[1] & 0xff) == 0xff) {
                return "UTF-16BE";
            }
            if (body.length >= 2 && (body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xfe) {
                return "UTF-16LE";
            }
        }
        String charset = getCharset(headers);
        // A named charset the runtime does not support falls through to the type-based default.
        if (charset != null && Charset.isSupported(charset)) {
            return charset;
        }
        String mimeType = getMimeType(headers);
        // The type from getMimeType is already lower case, so these suffix checks match in any
        // case.
        if (mimeType != null && (isJson(mimeType) || isJavaScript(mimeType) || mimeType.endsWith("/xml") || mimeType.endsWith("+xml"))) {
            return "UTF-8";
        }
        return DEFAULT_CHARSET;
    }

    public static String decodeBody(Fields headers, byte[] body) {
        return decodeText(detectCharset(headers, body), body);
    }

    /**
     * Decodes len bytes of body from off, as decodeBody does with the whole body.
     */
    public static String decodeText(Fields headers, byte[] body, int off, int len) {
        // The charset is chosen from the start of the whole body, not from the slice at off.
        return new String(body, off, len, charsetFor(detectCharset(headers, body)));
    }

    /**
     * Decodes bytes in the named charset; a null or unsupported name decodes as ISO-8859-1.
     */
    public static String decodeText(String charset, byte[] bytes) {
        return new String(bytes, charsetFor(charset));
    }

    /**
     * Encodes text in the named charset; a null or unsupported name encodes as ISO-8859-1.
     */
    public static byte[] toBytes(String charset, String text) {
        return text.getBytes(charsetFor(charset));
    }

    /**
     * Charset.forName reports bad or unsupported names with IllegalArgumentException subclasses,
     * which end up here.
     */
    private static Charset charsetFor(String charset) {
        try {
            if (charset != null) {
                return Charset.forName(charset);
            }
        } catch (IllegalArgumentException e) {
            // illegal or unsupported name
        }
        return StandardCharsets.ISO_8859_1;
    }

    /**
     * True for application/json, text/json and any "+json" type such as application/hal+json.
     */
    public static boolean isJson(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        mimeType = mimeType.toLowerCase(Locale.ROOT);
        return mimeType.equals("application/json") || mimeType.equals("text/json") || mimeType.endsWith("+json");
    }

    public static boolean isJavaScript(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        mimeType = mimeType.toLowerCase(Locale.ROOT);
        return mimeType.equals("application/javascript") || mimeType.equals("application/x-javascript")
                || mimeType.equals("text/javascript") || mimeType.equals("application/ecmascript")
                || mimeType.equals("text/ecmascript");
    }

    /**
     * Rewrites a Content-Type value so a strict parser accepts it: spaces around ';' and '=' are
     * dropped and parameter values holding special characters, such as
     * type_url=example.com/pkg/my.Msg, are quoted. Null stays null.
     */
    public static String normalize(String contentType) {
        if (contentType == null) {
            return null;
        }
        String[] parts = contentType.split(";");
        StringBuilder sb = new StringBuilder(parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            String param = parts[i].trim();
            int eq = param.indexOf('=');
            // Parameters with no '=' or no name are dropped. For example "text/plain; ;
            // charset=utf-8" becomes "text/plain; charset=utf-8".
            if (eq <= 0) {
                continue;
            }
            String name = param.substring(0, eq).trim();
            // Only the first '=' splits, so "a=b=c" gives the value "b=c", which is then quoted.
            String value = param.substring(eq + 1).trim();
            sb.append("; ").append(name).append('=');
            // The length check keeps a lone '"' out of this branch; that value is escaped and
            // quoted as "\"".
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                sb.append(value);
            } else if (needsQuotes(value)) {
                sb.append('"').append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            } else {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    private static boolean needsQuotes(String value) {
        if (value.isEmpty()) {
            // An empty value is written as "" because a bare "a=" is not a valid parameter.
            return true;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c <= ' ' || c >= 127 || TSPECIALS.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
