/*
 * Rebuilds the text in one forward pass into a StringBuilder. Braces and top-level semicolons end
 * lines, and braces move the indent depth. Whitespace is only remembered as a pending single
 * space. Quoted strings and block comments are copied by jumping the index past them. depth and
 * parens are the only nesting state, and the result is trimmed to end in exactly one newline.
 */
package com.xk72.util.css;

/**
 * Lays out brace-structured text such as CSS: one declaration per line, blocks indented, runs of
 * whitespace collapsed. Strings and comments are copied as they are.
 */
public final class SimpleFormatter {

    private static final String INDENT = "    ";

    private SimpleFormatter() {
    }

    public static String format(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + text.length() / 4);
        int depth = 0;
        int parens = 0;
        boolean lineStart = true;
        boolean pendingSpace = false;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                // Whitespace at a line start is dropped. Elsewhere a whole run becomes one space,
                // written only when a visible character follows, so spaces before a line break
                // vanish.
                pendingSpace = !lineStart;
                continue;
            }
            if (c == '}') {
                // An unmatched '}' leaves depth at zero rather than going negative.
                depth = Math.max(0, depth - 1);
                if (!lineStart) {
                    out.append('\n');
                }
                indent(out, depth);
                out.append('}').append('\n');
                // Top-level blocks are separated by a blank line; the final trim removes the one
                // after the last block.
                if (depth == 0) {
                    out.append('\n');
                }
                lineStart = true;
                pendingSpace = false;
                continue;
            }
            if (lineStart) {
                indent(out, depth);
                lineStart = false;
            } else if (pendingSpace) {
                out.append(' ');
            }
            pendingSpace = false;
            if (c == '"' || c == '\'') {
                i = copyString(text, i, out);
            } else if (c == '/' && i + 1 < len && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                end = end < 0 ? len : end + 2;
                out.append(text, i, end);
                i = end - 1;
            } else if (c == '{') {
                // Gives "a{" a single space, as "a {", unless a space or line start already
                // precedes it.
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ' && out.charAt(out.length() - 1) != '\n') {
                    out.append(' ');
                }
                out.append('{').append('\n');
                depth++;
                lineStart = true;
            } else if (c == ';' && parens == 0) {
                out.append(';').append('\n');
                lineStart = true;
            } else {
                if (c == '(') {
                    parens++;
                } else if (c == ')' && parens > 0) {
                    parens--;
                }
                out.append(c);
            }
        }
        return out.toString().trim() + "\n";
    }

    private static void indent(StringBuilder out, int depth) {
        for (int i = 0; i < depth; i++) {
            out.append(INDENT);
        }
    }

    /**
     * Copies the quoted string starting at start and returns the index of its closing quote.
     */
    private static int copyString(String text, int start, StringBuilder out) {
        char quote = text.charAt(start);
        int i = start + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\') {
                // A backslash skips itself and the escaped character, so \" does not close the
                // string.
                i += 2;
                continue;
            }
            // A newline ends an unclosed string and is copied with it.
            if (c == quote || c == '\n') {
                break;
            }
            i++;
        }
        // Clamps to the last index when the string runs to the end of the text or an escape
        // stepped past it; for text ending in "a\ the index reaches length + 1.
        int end = Math.min(i, text.length() - 1);
        out.append(text, start, end + 1);
        return end;
    }
}
