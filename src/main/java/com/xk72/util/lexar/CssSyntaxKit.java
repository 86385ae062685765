/*
 * Gives DefaultSyntaxKit a CSS lexer that tokenises a segment in one forward scan. depth counts
 * the braces opened so far in that segment and restarts at zero on each call. It decides whether a
 * word is a selector (TYPE, or TYPE2 for # and . names) or a property (KEYWORD) or value
 * (IDENTIFIER). Numbers and #colours are NUMBER only inside braces. Token offsets are document
 * positions: ofst plus the distance from segment.offset.
 */
package com.xk72.util.lexar;

import de.sciss.syntaxpane.DefaultSyntaxKit;
import de.sciss.syntaxpane.Lexer;
import de.sciss.syntaxpane.Token;
import de.sciss.syntaxpane.TokenType;

import java.util.List;

import javax.swing.text.Segment;

/**
 * Syntax kit for CSS, registered for "text/css".
 */
public class CssSyntaxKit extends DefaultSyntaxKit {

    public CssSyntaxKit() {
        super(new CssLexer());
    }

    /**
     * Hand-written CSS lexer. Outside blocks, words are selectors; inside, a word followed by ':'
     * is a property name and the rest are values. Braces and parentheses carry pair values for
     * matching.
     */
    static final class CssLexer implements Lexer {

        @Override
        public void parse(Segment segment, int ofst, List<Token> tokens) {
            char[] a = segment.array;
            int base = segment.offset;
            int end = base + segment.count;
            int depth = 0;
            int i = base;
            while (i < end) {
                char c = a[i];
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                if (c == '/' && i + 1 < end && a[i + 1] == '*') {
                    i += 2;
                    while (i < end && !(a[i] == '*' && i + 1 < end && a[i + 1] == '/')) {
                        i++;
                    }
                    i = Math.min(end, i + 2);
                    tokens.add(new Token(TokenType.COMMENT, ofst + start - base, i - start));
                } else if (c == '"' || c == '\'') {
                    i++;
                    while (i < end && a[i] != c && a[i] != '\n') {
                        // A backslash skips the escaped character, so \" does not end the string;
                        // a newline also ends it.
                        i += a[i] == '\\' ? 2 : 1;
                    }
                    // The +1 includes the closing quote; min covers a string that reached end.
                    i = Math.min(end, i + 1);
                    tokens.add(new Token(TokenType.STRING, ofst + start - base, i - start));
                } else if (c == '{' || c == '}' || c == '(' || c == ')') {
                    // Openers get positive pair values and closers the matching negatives: 3 and
                    // -3 for braces, 1 and -1 for parentheses.
                    byte pair = (byte) (c == '{' ? 3 : c == '}' ? -3 : c == '(' ? 1 : -1);
                    if (c == '{') {
                        depth++;
                    } else if (c == '}' && depth > 0) {
                        depth--;
                    }
                    i++;
                    tokens.add(new Token(TokenType.OPERATOR, ofst + start - base, 1, pair));
                } else if (c == '@') {
                    i = word(a, i + 1, end);
                    tokens.add(new Token(TokenType.KEYWORD2, ofst + start - base, i - start));
                } else if (c == '!') {
                    i = word(a, i + 1, end);
                    // "!important" becomes KEYWORD2, while a bare '!' with no word after it is an
                    // operator.
                    tokens.add(new Token(i - start > 1 ? TokenType.KEYWORD2 : TokenType.OPERATOR, ofst + start - base, i - start));
                } else if (depth > 0 && (Character.isDigit(c) || (c == '.' && i + 1 < end && Character.isDigit(a[i + 1]))
                        || ((c == '-' || c == '+') && i + 1 < end && (Character.isDigit(a[i + 1]) || a[i + 1] == '.')))) {
                    // The number then takes in letters, dots and %, so units stay attached;
                    // "-1.5em" and "50%" are each one token.
                    i++;
                    while (i < end && (Character.isLetterOrDigit(a[i]) || a[i] == '.' || a[i] == '%')) {
                        i++;
                    }
                    tokens.add(new Token(TokenType.NUMBER, ofst + start - base, i - start));
                } else if (depth > 0 && c == '#') {
                    // Inside a block, '#' starts a colour such as #fff, marked as a number.
                    i = word(a, i + 1, end);
                    tokens.add(new Token(TokenType.NUMBER, ofst + start - base, i - start));
                } else if (isWordChar(c) || c == '#' || c == '.') {
                    i = word(a, i + 1, end);
                    TokenType type;
                    if (depth == 0) {
                        type = c == '#' || c == '.' ? TokenType.TYPE2 : TokenType.TYPE;
                    } else {
                        int next = i;
                        // Skips only spaces and tabs, so in "color : red" the word color is still
                        // a property name.
                        while (next < end && (a[next] == ' ' || a[next] == '\t')) {
                            next++;
                        }
                        type = next < end && a[next] == ':' ? TokenType.KEYWORD : TokenType.IDENTIFIER;
                    }
                    tokens.add(new Token(type, ofst + start - base, i - start));
                } else {
                    // Any other character, such as ':', ';' or ',', becomes a one-character
                    // operator.
                    i++;
                    tokens.add(new Token(TokenType.OPERATOR, ofst + start - base, 1));
                }
            }
        }

        private static int word(char[] a, int i, int end) {
            while (i < end && isWordChar(a[i])) {
                i++;
            }
            return i;
        }

        /**
         * '-' and '_' count as word characters, so names like font-size and my_class stay whole.
         */
        private static boolean isWordChar(char c) {
            return Character.isLetterOrDigit(c) || c == '-' || c == '_';
        }
    }
}
