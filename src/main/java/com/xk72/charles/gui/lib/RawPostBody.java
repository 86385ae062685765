package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.PostBody;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A body sent as it is, with the given Content-Type. The text is encoded in the charset the
 * Content-Type names, or in UTF-8 when it names none or one that is not supported.
 */
public class RawPostBody implements PostBody {
    private final String contentType;
    private final String content;

    public RawPostBody(String contentType, String content) {
        this.contentType = contentType;
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBytes() {
        // content must be non-null. The charset is worked out again on every call.
        return content.getBytes(charset());
    }

    private Charset charset() {
        if (contentType != null) {
            int i = contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
            if (i != -1) {
                String name = contentType.substring(i + "charset=".length()).trim();
                int end = name.indexOf(';');
                if (end != -1) {
                    name = name.substring(0, end).trim();
                }
                // Quotes are dropped, so text/plain; charset="ISO-8859-1" gives ISO-8859-1.
                name = name.replace("\"", "");
                try {
                    // An illegal, unsupported or empty name throws a subclass of
                    // IllegalArgumentException and falls back to UTF-8.
                    return Charset.forName(name);
                } catch (IllegalArgumentException e) {
                    // an unknown charset falls back to UTF-8
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
