package com.xk72.charles.gui.lib.wrapping;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.WrappedPlainView;

import org.bounce.text.xml.XMLScanner;

/**
 * The bounce XML editor kit with optional line wrapping. Without wrapping the bounce views are
 * used unchanged; with wrapping, lines are wrapped at word boundaries and coloured with the same
 * token styles.
 */
public class XMLEditorKit extends org.bounce.text.xml.XMLEditorKit {

    /**
     * A copy of the token styles, which the bounce kit keeps to itself. Filled by setStyle, which the
     * bounce constructor already calls for the default styles.
     */
    private StyleContext styles;
    private boolean lineWrapping;

    public void setLineWrappingEnabled(boolean lineWrapping) {
        this.lineWrapping = lineWrapping;
    }

    public boolean isLineWrapping() {
        return lineWrapping;
    }

    @Override
    public void setStyle(String token, Color color, int fontStyle) {
        super.setStyle(token, color, fontStyle);
        // This is created here rather than in a field initializer. The bounce constructor calls
        // setStyle before this class's initializers run, so an initializer would discard the
        // default styles.
        if (styles == null) {
            styles = new StyleContext();
        }
        // An existing style is reused, so a later call for the same token replaces its colour and
        // font.
        Style style = styles.getStyle(token);
        if (style == null) {
            style = styles.addStyle(token, null);
        }
        StyleConstants.setForeground(style, color);
        // fontStyle is a Font bit mask, so Font.PLAIN (0) clears both bold and italic.
        StyleConstants.setBold(style, (fontStyle & Font.BOLD) != 0);
        StyleConstants.setItalic(style, (fontStyle & Font.ITALIC) != 0);
    }

    @Override
    public ViewFactory getViewFactory() {
        // The flag is read only here, so a change affects only views created afterwards.
        if (!lineWrapping) {
            return super.getViewFactory();
        }
        return new ViewFactory() {
            @Override
            public View create(Element element) {
                return new WrappedXMLView(element, styles);
            }
        };
    }

    /**
     * A word-wrapping view that colours the XML tokens. The document is scanned once and again
     * after each edit.
     */
    private static final class WrappedXMLView extends WrappedPlainView {

        private final StyleContext styles;
        private int[] tokenStarts;
        private String[] tokens;

        WrappedXMLView(Element element, StyleContext styles) {
            // Passing true wraps lines at word boundaries instead of at any character.
            super(element, true);
            this.styles = styles;
        }

        private void scan() {
            Document doc = getDocument();
            List<Integer> starts = new ArrayList<Integer>();
            List<String> names = new ArrayList<String>();
            try {
                XMLScanner scanner = new XMLScanner(doc);
                int length = doc.getLength();
                scanner.setRange(0, length);
                // Tokens arrive in document order, so tokenStarts is ascending, as binarySearch
                // needs. An empty document yields no tokens.
                while (scanner.getEndOffset() < length) {
                    scanner.scan();
                    starts.add(scanner.getStartOffset());
                    names.add(scanner.token);
                }
            } catch (IOException e) {
                // what was scanned before the failure keeps its colours, the rest is plain
            }
            // The starts are unboxed into an int array for Arrays.binarySearch.
            tokenStarts = new int[starts.size()];
            for (int i = 0; i < tokenStarts.length; i++) {
                tokenStarts[i] = starts.get(i);
            }
            tokens = names.toArray(new String[names.size()]);
        }

        /**
         * Index of the token that covers the offset, or -1 before the first token.
         */
        private int tokenAt(int offset) {
            int i = Arrays.binarySearch(tokenStarts, offset);
            // A miss returns -(insertion point) - 1, so -i - 2 is the last start below the offset.
            // With starts {0, 5, 9}: offset 7 gives -3 and then 1; offset 5 gives 1; with no
            // tokens, any offset gives -1.
            return i >= 0 ? i : -i - 2;
        }

        @Override
        protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException {
            // The scan is lazy: the first paint after an edit rescans the whole document.
            if (tokens == null) {
                scan();
            }
            Document doc = getDocument();
            Font font = g.getFont();
            Segment text = getLineBuffer();
            int token = tokenAt(p0);
            int start = p0;
            while (start < p1) {
                // Each run ends at the next token start or at p1, whichever comes first.
                int end = token + 1 < tokenStarts.length ? Math.min(tokenStarts[token + 1], p1) : p1;
                // Text before the first token, or a token with no style, falls back to the
                // container's foreground and font.
                Style style = token >= 0 ? styles.getStyle(tokens[token]) : null;
                if (style != null) {
                    g.setColor(styles.getForeground(style));
                    g.setFont(font.deriveFont((StyleConstants.isBold(style) ? Font.BOLD : 0) | (StyleConstants.isItalic(style) ? Font.ITALIC : 0)));
                } else {
                    g.setColor(getContainer().getForeground());
                    g.setFont(font);
                }
                doc.getText(start, end - start, text);
                // Passing the document offset keeps tab stops aligned with the rest of the line.
                x = Utilities.drawTabbedText(text, x, y, g, this, start);
                start = end;
                token++;
            }
            // The incoming font is restored, so later drawing isn't left bold or italic.
            g.setFont(font);
            return x;
        }

        @Override
        public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
            // The tokens are dropped before the superclass handles the edit. Their offsets belong
            // to the old text and would colour the wrong characters.
            tokens = null;
            super.insertUpdate(e, a, f);
        }

        @Override
        public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
            tokens = null;
            super.removeUpdate(e, a, f);
        }
    }
}
