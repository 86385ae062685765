package com.xk72.charles.lib;

import java.io.ByteArrayOutputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers for the user interface: messages for exceptions, lists edited as one line of text,
 * and names made safe to use as file names.
 */
public final class ErrorMessages {

    /**
     * Characters that Windows, macOS or Linux refuse in a file name, plus '%', which starts an
     * escape here.
     */
    private static final String UNSAFE_FILE_NAME_CHARS = "\\/:*?\"<>|%";

    private ErrorMessages() {
    }

    /**
     * A message for the user: the exception's own message, or a wrapped cause's when the message
     * only repeats the cause, or the exception's class name when it has no message.
     */
    public static String describe(Throwable e) {
        Throwable cause = e.getCause();
        String message = e.getMessage();
        // new Exception(cause) sets the message to cause.toString(), so such a wrapper adds
        // nothing and the cause is described instead.
        if (cause != null && (message == null || message.equals(cause.toString()))) {
            return describe(cause);
        }
        // An empty message counts as none, e.g. "SocketTimeoutException".
        if (message == null || message.length() == 0) {
            return e.getClass().getSimpleName();
        }
        // Its message is usually the bare host name, so the prefix says what went wrong.
        if (e instanceof UnknownHostException) {
            return "Unknown host: " + message;
        }
        return message;
    }

    /**
     * Joins the items with ", "; split reads the result back.
     */
    public static String join(List<?> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                // Separators go only between items; a null or empty list gives "".
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                // A null item is written as "null". split reads items back only if none contains a
                // comma, semicolon or white space.
                sb.append(item);
            }
        }
        return sb.toString();
    }

    /**
     * Splits text at commas, semicolons and white space, dropping empty items.
     */
    public static List<String> split(String text) {
        List<String> items = new ArrayList<String>();
        if (text != null) {
            // Leading separators give an empty first item, e.g. " a, b" splits to "", "a", "b";
            // the length check drops it.
            for (String item : text.split("[,;\\s]+")) {
                if (item.length() > 0) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Makes a name usable as a file name: characters a file system would refuse, control
     * characters and '%' become %XX escapes of their UTF-8 bytes, so "a?b" gives "a%3Fb".
     * decodeFileName reverses this.
     *
     * @param allowSlashes true to keep '/' so the name can stand for a relative path
     */
    public static String encodeFileName(String name, boolean allowSlashes) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Checked before the unsafe set because '/' is in it.
            if (c == '/' && allowSlashes) {
                sb.append(c);
            } else if (c < ' ' || c == 127 || UNSAFE_FILE_NAME_CHARS.indexOf(c) >= 0) {
                // Every escaped character is ASCII, so each gives one byte, e.g. '?' gives "%3F".
                for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns the %XX escapes of encodeFileName back into characters; other text is kept.
     */
    public static String decodeFileName(String fileName) {
        StringBuilder sb = new StringBuilder(fileName.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < fileName.length()) {
            char c = fileName.charAt(i);
            // A '%' without two hex digits after it stays as it is; encodeFileName never writes
            // one, because it escapes '%' itself.
            if (c == '%' && i + 2 < fileName.length() && Character.digit(fileName.charAt(i + 1), 16) >= 0
                    && Character.digit(fileName.charAt(i + 2), 16) >= 0) {
                // Escapes in a row are collected, so a multi-byte UTF-8 sequence decodes as one
                // character.
                bytes.write(Character.digit(fileName.charAt(i + 1), 16) << 4 | Character.digit(fileName.charAt(i + 2), 16));
                i += 3;
            } else {
                if (bytes.size() > 0) {
                    sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    bytes.reset();
                }
                sb.append(c);
                i++;
            }
        }
        // Escapes at the very end have not been decoded yet.
        if (bytes.size() > 0) {
            sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
