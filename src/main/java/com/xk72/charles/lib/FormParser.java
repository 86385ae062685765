package com.xk72.charles.lib;

import com.xk72.proxy.Fields;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The names and values of a query string or an application/x-www-form-urlencoded body, in order,
 * duplicates kept. The list returned by getParameters is live: changes to it show in toString,
 * which encodes the parameters again.
 */
public class FormParser {

    /**
     * Kept in input order with duplicates; getParameters hands out this list itself.
     */
    private final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    private final Charset charset;

    public FormParser() {
        this.charset = StandardCharsets.UTF_8;
    }

    public FormParser(String encoded) {
        this(encoded, null);
    }

    /**
     * @param charset the charset of the bytes that %XX escapes stand for; UTF-8 when null or
     *                not supported
     */
    public FormParser(String encoded, String charset) {
        this.charset = charsetFor(charset);
        if (encoded != null) {
            // "a=1&&b" gives an empty item, which is skipped.
            for (String param : encoded.split("&")) {
                if (param.length() == 0) {
                    continue;
                }
                // Only the first '=' divides, so "a=b=c" gives name "a" and value "b=c".
                int eq = param.indexOf('=');
                if (eq >= 0) {
                    parameters.add(new NameValuePair(QueryStringCodec.decode(param.substring(0, eq), this.charset),
                            QueryStringCodec.decode(param.substring(eq + 1), this.charset)));
                } else {
                    // No '=' gives a null value, which toString writes back without '='; "a="
                    // gives the empty value instead.
                    parameters.add(new NameValuePair(QueryStringCodec.decode(param, this.charset), null));
                }
            }
        }
    }

    /**
     * Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
     * IllegalArgumentExceptions, so both fall back to UTF-8.
     */
    private static Charset charsetFor(String charset) {
        try {
            if (charset != null) {
                return Charset.forName(charset);
            }
        } catch (IllegalArgumentException e) {
            // illegal or unsupported name
        }
        return StandardCharsets.UTF_8;
    }

    public static boolean isFormEncoded(Fields headers) {
        String mimeType = ContentTypeUtils.getMimeType(headers);
        // Both spellings of the MIME type count as form bodies.
        return "application/x-www-form-urlencoded".equals(mimeType) || "application/x-www-urlencoded".equals(mimeType);
    }

    public int getParameterCount() {
        return parameters.size();
    }

    public NameValuePair getParameter(int index) {
        return parameters.get(index);
    }

    public List<NameValuePair> getParameters() {
        return parameters;
    }

    /**
     * The parameters encoded again, e.g. "a=1&b=x+y&c".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair parameter : parameters) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null name is written as empty, so the pair becomes "=1".
            sb.append(QueryStringCodec.encode(parameter.getName() != null ? parameter.getName() : "", charset));
            if (parameter.getValue() != null) {
                sb.append('=').append(QueryStringCodec.encode(parameter.getValue(), charset));
            }
        }
        return sb.toString();
    }
}
