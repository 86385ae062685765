package com.xk72.charles.lib;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Encodes and decodes names and values of query strings and application/x-www-form-urlencoded
 * bodies. Decoding is lenient: a '%' that does not start a valid escape is kept as it is.
 */
public final class QueryStringCodec {

    /**
     * With letters and digits, these are the only bytes left unescaped; '~' is escaped.
     */
    private static final String UNRESERVED = "-_.*";

    private QueryStringCodec() {
    }

    public static String encode(String s) {
        return encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Letters, digits and "-_.*" stay, a space becomes '+' and every other byte of the text in the
     * charset becomes %XX.
     */
    public static String encode(String s, Charset charset) {
        StringBuilder sb = new StringBuilder(s.length());
        for (byte b : s.getBytes(charset)) {
            // Masking turns bytes above 127 into 128 to 255 instead of negative values, e.g. 'ü'
            // in UTF-8 gives "%C3%BC".
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || UNRESERVED.indexOf(c) >= 0) {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    public static String decode(String s) {
        return decode(s, StandardCharsets.UTF_8);
    }

    /**
     * '+' becomes a space and %XX escapes are read as bytes of the text in the charset.
     */
    public static String decode(String s, Charset charset) {
        return decode(s, charset, true);
    }

    static String decode(String s, Charset charset, boolean plusIsSpace) {
        StringBuilder sb = new StringBuilder(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // A lone '%', "%zz" or a '%' near the end without two hex digits is kept as text.
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                // Escapes in a row are buffered, so a multi-byte character decodes as one; bytes
                // invalid in the charset become replacement characters.
                bytes.write(hex(s.charAt(i + 1)) << 4 | hex(s.charAt(i + 2)));
                i += 3;
                continue;
            }
            if (bytes.size() > 0) {
                sb.append(new String(bytes.toByteArray(), charset));
                bytes.reset();
            }
            // Only queries and form bodies use '+' for a space.
            sb.append(c == '+' && plusIsSpace ? ' ' : c);
            i++;
        }
        if (bytes.size() > 0) {
            sb.append(new String(bytes.toByteArray(), charset));
        }
        return sb.toString();
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }
}
