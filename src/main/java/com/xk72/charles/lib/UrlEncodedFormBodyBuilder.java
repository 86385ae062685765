package com.xk72.charles.lib;

import java.nio.charset.StandardCharsets;

/**
 * Builds an application/x-www-form-urlencoded body, e.g. "name=J+Smith&city=M%C3%BCnchen".
 */
public final class UrlEncodedFormBodyBuilder extends AbstractFormBodyBuilder<NameValuePair> {

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    /**
     * A null value gives a field without '='; any other value is encoded as its text.
     */
    @Override
    public NameValuePair createNameValue(String name, Object value) {
        return new NameValuePair(name, value != null ? value.toString() : null);
    }

    @Override
    public byte[] getBytes() {
        // Null text gives an empty form; encoding picks the charset, UTF-8 when null or
        // unsupported.
        FormParser form = new FormParser(null, encoding);
        form.getParameters().addAll(values);
        // The encoded form is all ASCII, so US-ASCII loses nothing.
        return form.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
