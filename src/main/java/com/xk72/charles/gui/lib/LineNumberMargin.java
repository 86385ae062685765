/*
 * Paints one number per line of the editor's document, right-aligned and level with the line's
 * start offset, and only for lines inside the clip. Its width comes from the digit count of the
 * line count and its height from the editor. The constructor hands a CaretLineUpdater to the
 * editor's caret events, and that updater reads the lines field.
 */
package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * Gutter showing the line numbers of a text component, for use as the row header of its scroll
 * pane. It grows when the number of lines needs another digit.
 */
public class LineNumberMargin extends JComponent {
    /**
     * Empty space left and right of the numbers, applied as the border and so counted in the
     * insets.
     */
    private static final int MARGIN = 5;

    private final JTextComponent editor;
    /**
     * The line count when last laid out; CaretLineUpdater compares against it.
     */
    int lines;

    public LineNumberMargin(JTextComponent editor) {
        this.editor = editor;
        setFont(editor.getFont());
        setForeground(Color.GRAY);
        setBorder(BorderFactory.createEmptyBorder(0, MARGIN, 0, MARGIN));
        // Set before the caret listener is added, so the listener's first comparison has a count
        // to compare against.
        lines = getLineCount();
        editor.addCaretListener(new CaretLineUpdater(this));
    }

    int getLineCount() {
        return editor.getDocument().getDefaultRootElement().getElementCount();
    }

    public Dimension getPreferredSize() {
        Insets insets = getInsets();
        FontMetrics fm = getFontMetrics(editor.getFont());
        // The max with 10 reserves room for at least two digits. For 1234 lines the width is that
        // of "1234" plus the two MARGIN insets.
        int width = fm.stringWidth(String.valueOf(Math.max(getLineCount(), 10)));
        // The height follows the editor's preferred height, so the numbers run the full length of
        // the text.
        return new Dimension(width + insets.left + insets.right, editor.getPreferredSize().height);
    }

    /**
     * Minimum and maximum equal the preferred size, so a layout can neither stretch nor squeeze
     * the gutter.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    protected void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
        }

        g.setFont(editor.getFont());
        g.setColor(getForeground());
        FontMetrics fm = g.getFontMetrics();
        int right = getWidth() - getInsets().right;

        Element root = editor.getDocument().getDefaultRootElement();
        int count = root.getElementCount();
        // starts from the first line that can be visible
        int first = root.getElementIndex(editor.viewToModel(new Point(0, clip.y)));
        for (int i = Math.max(first, 0); i < count; i++) {
            try {
                Rectangle r = editor.modelToView(root.getElement(i).getStartOffset());
                // A line starting below the clip ends the loop, because later lines lie lower
                // still. A null rectangle also ends it.
                if (r == null || r.y > clip.y + clip.height) {
                    break;
                }
                // A line ending above the clip is skipped, but the lines after it are still
                // checked.
                if (r.y + r.height < clip.y) {
                    continue;
                }
                String number = String.valueOf(i + 1);
                // Right-aligned at the inner edge, with the baseline at the line's top plus the
                // ascent. Line index 9 draws "10".
                g.drawString(number, right - fm.stringWidth(number), r.y + fm.getAscent());
            } catch (BadLocationException e) {
                // An offset the editor cannot map stops painting for this pass.
                break;
            }
        }
    }
}
