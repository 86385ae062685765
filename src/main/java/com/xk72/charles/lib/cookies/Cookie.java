package com.xk72.charles.lib.cookies;

import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;

/**
 * A cookie as a Set-Cookie header sets it (RFC 6265 section 4.1): name, value and attributes.
 * Attribute values are kept as text, so an unusual Expires date is shown as it was sent.
 */
public class Cookie extends CookieBase {

    /**
     * Kept as text, so parse and toHeaderValue pass values through unchanged.
     */
    private String expires;
    private String maxAge;
    private String domain;
    private String path;
    private boolean secure;
    private boolean httpOnly;
    private String comment;
    private CookieAttributes otherAttributes;

    public Cookie(String name, String value) {
        super(name, value);
    }

    public Cookie(String name, String value, CookieAttributes otherAttributes) {
        super(name, value);
        this.otherAttributes = otherAttributes;
    }

    /**
     * The cookies of every Set-Cookie header, in order. Null headers give an empty list.
     */
    public static List<Cookie> parseSetCookies(Fields headers) {
        List<Cookie> cookies = new ArrayList<Cookie>();
        // A null array of values is treated as no Set-Cookie headers.
        String[] values = headers != null ? headers.getFieldValues("Set-Cookie") : null;
        if (values != null) {
            for (String header : values) {
                // Blank values are skipped; parse would turn them into a cookie with an empty name
                // and value.
                if (header != null && header.trim().length() > 0) {
                    cookies.add(parse(header));
                }
            }
        }
        return cookies;
    }

    /**
     * Reads one Set-Cookie value as RFC 6265 section 5.2 does: the name-value pair up to the first
     * ';', then attributes whose names are matched without regard to case. A pair without '='
     * is a value with an empty name.
     */
    public static Cookie parse(String header) {
        // Every ';' splits, even one inside a quoted value. Trailing empty parts are dropped, so
        // "a=b;" has no attributes.
        String[] parts = header.split(";");
        String pair = parts[0].trim();
        int eq = pair.indexOf('=');
        // Only the first '=' divides, so "a=b=c" gives name "a" and value "b=c".
        Cookie cookie = eq >= 0 ? new Cookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()) : new Cookie("", pair);
        for (int i = 1; i < parts.length; i++) {
            String attribute = parts[i].trim();
            if (attribute.length() == 0) {
                continue;
            }
            int aeq = attribute.indexOf('=');
            // Without '=', the value is null; Secure and HttpOnly need only the name, while e.g. a
            // bare "Path" leaves the path null.
            String name = aeq >= 0 ? attribute.substring(0, aeq).trim() : attribute;
            String value = aeq >= 0 ? attribute.substring(aeq + 1).trim() : null;
            // A later duplicate replaces an earlier one, e.g. of two Path attributes the last one
            // counts.
            if (name.equalsIgnoreCase("Expires")) {
                cookie.expires = value;
            } else if (name.equalsIgnoreCase("Max-Age")) {
                cookie.maxAge = value;
            } else if (name.equalsIgnoreCase("Domain")) {
                cookie.domain = value;
            } else if (name.equalsIgnoreCase("Path")) {
                cookie.path = value;
            } else if (name.equalsIgnoreCase("Secure")) {
                // Any value is ignored, so "Secure=false" still sets it.
                cookie.secure = true;
            } else if (name.equalsIgnoreCase("HttpOnly")) {
                cookie.httpOnly = true;
            } else if (name.equalsIgnoreCase("Comment")) {
                cookie.comment = value;
            } else {
                // Created only when needed, so getOtherAttributes stays null for a header without
                // unknown attributes.
                if (cookie.otherAttributes == null) {
                    cookie.otherAttributes = new CookieAttributes();
                }
                cookie.otherAttributes.add(name, value);
            }
        }
        return cookie;
    }

    /**
     * The Set-Cookie header value for the cookie, e.g. "id=a3f; Path=/; Secure; HttpOnly".
     */
    public static String toHeaderValue(Cookie cookie) {
        StringBuilder sb = new StringBuilder();
        // An empty name writes only the value, which parse reads back as a cookie with an empty
        // name.
        if (cookie.getName().length() > 0) {
            sb.append(cookie.getName()).append('=');
        }
        // A null value is written as "null".
        sb.append(cookie.getValue());
        // Attributes are written in this fixed order, not the order they were received in.
        appendAttribute(sb, "Expires", cookie.expires);
        appendAttribute(sb, "Max-Age", cookie.maxAge);
        appendAttribute(sb, "Domain", cookie.domain);
        appendAttribute(sb, "Path", cookie.path);
        if (cookie.secure) {
            sb.append("; Secure");
        }
        if (cookie.httpOnly) {
            sb.append("; HttpOnly");
        }
        appendAttribute(sb, "Comment", cookie.comment);
        if (cookie.otherAttributes != null) {
            for (CookieAttribute attribute : cookie.otherAttributes.getAttributes()) {
                sb.append("; ").append(attribute);
            }
        }
        return sb.toString();
    }

    private static void appendAttribute(StringBuilder sb, String name, String value) {
        // Null or empty values are left out, so "Path=" or a bare "Expires" disappears on writing.
        if (value != null && value.length() > 0) {
            sb.append("; ").append(name).append('=').append(value);
        }
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(String maxAge) {
        this.maxAge = maxAge;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isHttpOnly() {
        return httpOnly;
    }

    public void setHttpOnly(boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The attributes without a property of their own, or null if the header had none.
     */
    public CookieAttributes getOtherAttributes() {
        return otherAttributes;
    }
}
