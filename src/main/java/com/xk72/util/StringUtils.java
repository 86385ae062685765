package com.xk72.util;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers. All of them accept null and return it unchanged.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Replaces every occurrence of a literal string; no regular expressions.
     */
    public static String replace(String s, String find, String replacement) {
        // An empty find would otherwise insert the replacement between every character.
        if (s == null || isEmpty(find)) {
            return s;
        }
        return s.replace(find, replacement);
    }

    /**
     * Like replace, but finds the string whatever its case.
     */
    public static String replaceIgnoreCase(String s, String find, String replacement) {
        if (s == null || isEmpty(find)) {
            return s;
        }
        // LITERAL treats find as plain text. quoteReplacement keeps '$' and '\' in the replacement
        // literal. UNICODE_CASE extends case folding beyond ASCII.
        return Pattern.compile(find, Pattern.LITERAL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(s).replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * Composes characters (NFC), so accented letters written as base letter plus combining mark
     * become the single characters that single-byte charsets can encode.
     */
    public static String normalize(String s) {
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /**
     * Turns CRLF and lone CR line ends into LF for display in text components.
     */
    public static String toDisplayText(String s) {
        // CRLF must go first, or each CRLF would become two line breaks.
        return s == null ? null : s.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * The name without its extension, e.g. "session.chls" gives "session".
     */
    public static String sanitizeName(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names starting with a dot, such as ".hidden", whole. Only the last
        // extension goes: "a.b.c" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
