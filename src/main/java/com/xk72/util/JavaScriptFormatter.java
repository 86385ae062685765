/*
 * format walks the source once, writing into a builder: depth counts open braces for indentation,
 * parens stops a ';' inside parentheses from breaking the line, and last, the previous significant
 * character, decides whether '/' opens a regular expression. Runs of whitespace collapse to one
 * pending space. skipQuoted and skipRegex return positions so the loop can jump past literals, and
 * newline edits the builder's tail.
 */
package com.xk72.util;

/**
 * Re-indents JavaScript: blocks are indented, and a line is broken after each '{', '}' and
 * statement-ending ';'. Line breaks already in the source are kept, since they can end statements.
 * Strings, template literals, comments and regular expression literals are copied as they are.
 */
public final class JavaScriptFormatter {

    private static final String INDENT = "    ";
    /** After these characters a '/' starts a regular expression, not a division. */
    private static final String REGEX_PRECEDERS = "(,=:[!&|?{};+-*%<>~^";

    private JavaScriptFormatter() {
    }

    public static String format(String js) {
        // Null gives null; an empty string gives a single line break.
        if (js == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(js.length() + js.length() / 4);
        int len = js.length();
        int depth = 0;
        int parens = 0;
        boolean lineStart = true;
        boolean pendingSpace = false;
        int newlines = 0;
        char last = 0; // last significant character written
        for (int i = 0; i < len; i++) {
            char c = js.charAt(i);
            // Whitespace writes nothing yet: it counts line breaks and, away from a line start,
            // asks for one space before the next character, so "a   b" becomes "a b".
            if (Character.isWhitespace(c)) {
                if (c == '\n') {
                    newlines++;
                }
                pendingSpace = !lineStart;
                continue;
            }
            if (newlines > 0) {
                // line breaks of the source are kept (they may end statements), blank lines at most once
                newline(out);
                // newline has just ended the line, so one more '\n' makes a single blank line
                // however many the source had, and none at the very start.
                if (newlines > 1 && out.length() > 0) {
                    out.append('\n');
                }
                lineStart = true;
                pendingSpace = false;
                newlines = 0;
            }
            // The brace is handled before indentation so it sits at the reduced depth; depth never
            // drops below 0 on unbalanced input.
            if (c == '}') {
                depth = Math.max(0, depth - 1);
                newline(out);
                indent(out, depth);
                out.append('}');
                last = '}';
                int next = nextSignificant(js, i + 1);
                // The brace stays on its line before ';', ',', ')' or else, catch, finally, while,
                // with a space only before the keyword, so "}else{" becomes "} else {" and "});"
                // stays joined.
                if (next < len && (";,)".indexOf(js.charAt(next)) != -1 || startsWithWord(js, next, "else", "catch", "finally", "while"))) {
                    lineStart = false;
                    pendingSpace = js.charAt(next) != ';' && js.charAt(next) != ',' && js.charAt(next) != ')';
                } else {
                    newline(out);
                    lineStart = true;
                    pendingSpace = false;
                }
                continue;
            }
            if (lineStart) {
                indent(out, depth);
                lineStart = false;
            } else if (pendingSpace) {
                out.append(' ');
            }
            pendingSpace = false;
            if (c == '"' || c == '\'' || c == '`') {
                int start = i;
                i = skipQuoted(js, i, c);
                out.append(js, start, i + 1);
                // A quote is never a regex preceder, so a '/' after a string reads as division.
                last = c;
            } else if (c == '/' && i + 1 < len && js.charAt(i + 1) == '/') {
                int end = js.indexOf('\n', i);
                end = end < 0 ? len : end;
                out.append(js, i, end);
                // Stopping before the '\n' lets the loop count that break; last is untouched, so
                // comments do not affect regex detection.
                i = end - 1;
            } else if (c == '/' && i + 1 < len && js.charAt(i + 1) == '*') {
                int end = js.indexOf("*/", i + 2);
                end = end < 0 ? len : end + 2;
                out.append(js, i, end);
                i = end - 1;
            } else if (c == '/' && (last == 0 || REGEX_PRECEDERS.indexOf(last) != -1 || endsWithWord(out, "return", "typeof"))) {
                int end = skipRegex(js, i);
                out.append(js, i, end);
                i = end - 1;
                last = '/';
            } else if (c == '{') {
                // A space goes before '{' unless the output ends in whitespace or '(', so "if(x){"
                // becomes "if(x) {".
                char prev = out.length() > 0 ? out.charAt(out.length() - 1) : '\n';
                if (!Character.isWhitespace(prev) && prev != '(') {
                    out.append(' ');
                }
                out.append('{');
                depth++;
                newline(out);
                lineStart = true;
                last = '{';
            } else if (c == ';' && parens == 0) {
                out.append(';');
                newline(out);
                lineStart = true;
                last = ';';
            } else {
                if (c == '(') {
                    parens++;
                } else if (c == ')' && parens > 0) {
                    parens--;
                }
                out.append(c);
                last = c;
            }
        }
        // trim drops the last trailing break and the first line's indentation, then exactly one
        // '\n' ends the text.
        return out.toString().trim() + "\n";
    }

    /** Ends the line, unless nothing has been written on it yet. */
    private static void newline(StringBuilder out) {
        int n = out.length();
        // Trailing spaces, such as a copied line comment can leave, are removed before the break.
        while (n > 0 && out.charAt(n - 1) == ' ') {
            n--;
        }
        out.setLength(n);
        if (n > 0 && out.charAt(n - 1) != '\n') {
            out.append('\n');
        }
    }

    private static void indent(StringBuilder out, int depth) {
        for (int i = 0; i < depth; i++) {
            out.append(INDENT);
        }
    }

    private static int nextSignificant(String js, int from) {
        while (from < js.length() && Character.isWhitespace(js.charAt(from))) {
            from++;
        }
        return from;
    }

    private static boolean startsWithWord(String js, int at, String... words) {
        for (String word : words) {
            int end = at + word.length();
            // The next character must not continue an identifier, so "elsewhere" is not else.
            if (js.startsWith(word, at) && (end >= js.length() || !Character.isJavaIdentifierPart(js.charAt(end)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean endsWithWord(StringBuilder out, String... words) {
        int n = out.length();
        while (n > 0 && out.charAt(n - 1) == ' ') {
            n--;
        }
        for (String word : words) {
            int start = n - word.length();
            // The word must start at an identifier boundary, so "myreturn /" is not taken as a
            // regex.
            if (start >= 0 && out.substring(start, n).equals(word) && (start == 0 || !Character.isJavaIdentifierPart(out.charAt(start - 1)))) {
                return true;
            }
        }
        return false;
    }

    /** Returns the index of the closing quote of the string that opens at start. */
    private static int skipQuoted(String js, int start, char quote) {
        int i = start + 1;
        while (i < js.length()) {
            char c = js.charAt(i);
            if (c == '\\') {
                i += 2;
                continue;
            }
            // Single- and double-quoted strings also stop at a line break, which is then copied
            // with them; a template literal can span lines.
            if (c == quote || (c == '\n' && quote != '`')) {
                return i;
            }
            i++;
        }
        return js.length() - 1;
    }

    /** Returns the index just past the regular expression literal (and its flags) at start. */
    private static int skipRegex(String js, int start) {
        int i = start + 1;
        boolean inClass = false;
        while (i < js.length()) {
            char c = js.charAt(i);
            if (c == '\\') {
                i += 2;
                continue;
            }
            // An unterminated literal ends before the line break, so the loop still counts that
            // break.
            if (c == '\n') {
                return i;
            }
            // Inside a character class '/' does not end the literal, so /[/]/ is read whole.
            if (c == '[') {
                inClass = true;
            } else if (c == ']') {
                inClass = false;
            } else if (c == '/' && !inClass) {
                // Trailing letters are flags, as in /a/gi.
                i++;
                while (i < js.length() && Character.isLetter(js.charAt(i))) {
                    i++;
                }
                return i;
            }
            i++;
        }
        return js.length();
    }
}
