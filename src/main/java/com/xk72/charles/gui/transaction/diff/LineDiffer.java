/*
 * Builds a side-by-side line diff in two read-only monospaced text panes inside a horizontal split
 * pane. setDiff clears both panes and then walks the deltas in order, keeping one cursor into the
 * original lines and one into the revised lines. Unchanged lines are copied to both sides, and
 * coloured change rows go between them. Each row is appended to both panes together, so row N on
 * the left always faces row N on the right. getView hands out the split pane, and clear empties
 * both documents.
 */
package com.xk72.charles.gui.transaction.diff;

import com.github.difflib.patch.AbstractDelta;
import com.xk72.charles.gui.lib.TextBytes;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Side-by-side view of a line diff. Unchanged lines face each other; removed lines are marked on
 * the left, added lines on the right and changed lines on both, and the shorter side of a change
 * is padded with blank lines so the rows stay aligned.
 */
public class LineDiffer {

    /**
     * Row backgrounds: REMOVED marks deletions on the left, ADDED marks insertions on the right,
     * and CHANGED marks both sides of a replacement.
     */
    static final Color REMOVED = new Color(255, 220, 220);
    static final Color ADDED = new Color(220, 255, 220);
    static final Color CHANGED = new Color(255, 245, 200);

    private final JTextPane left = createPane();
    private final JTextPane right = createPane();
    private final JSplitPane view;

    public LineDiffer() {
        JScrollPane leftScrollPane = new JScrollPane(left);
        JScrollPane rightScrollPane = new JScrollPane(right);
        TextBytes.syncScrollBars(leftScrollPane, rightScrollPane);
        view = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftScrollPane, rightScrollPane);
        // Extra width on resize is split evenly between the two sides.
        view.setResizeWeight(0.5);
    }

    private static JTextPane createPane() {
        JTextPane pane = new JTextPane();
        pane.setEditable(false);
        // A monospaced face at the pane's default size keeps columns aligned across both sides.
        pane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, pane.getFont().getSize()));
        return pane;
    }

    /**
     * @param deltas the changes that turn the original lines into the revised ones, in order
     */
    public void setDiff(String[] original, String[] revised, List<AbstractDelta<String>> deltas) {
        // Clearing first means each call replaces the previous diff instead of appending to it.
        clear();
        int o = 0;
        int r = 0;
        for (AbstractDelta<String> delta : deltas) {
            // the unchanged lines before this change
            while (o < delta.getSource().getPosition()) {
                // Both cursors advance together here, which relies on the unchanged run before a
                // delta having the same length on both sides.
                append(left, original[o++], null);
                append(right, revised[r++], null);
            }
            List<String> removed = delta.getSource().getLines();
            List<String> added = delta.getTarget().getLines();
            // A pure deletion (no added lines) colours the left REMOVED, and a pure insertion
            // colours the right ADDED; any other delta is CHANGED on both sides.
            Color leftColor = added.isEmpty() ? REMOVED : CHANGED;
            Color rightColor = removed.isEmpty() ? ADDED : CHANGED;
            // Example: original a,b,c and revised a,x,y,c give one delta at source position 1 that
            // removes b and adds x,y. After a faces a, rows is 2, so b faces x and a blank
            // uncoloured line faces y. Then o becomes 2, r becomes 3, and c faces c.
            int rows = Math.max(removed.size(), added.size());
            for (int i = 0; i < rows; i++) {
                // Past the end of the shorter side, an empty string with no background pads the
                // row.
                append(left, i < removed.size() ? removed.get(i) : "", i < removed.size() ? leftColor : null);
                append(right, i < added.size() ? added.get(i) : "", i < added.size() ? rightColor : null);
            }
            o += removed.size();
            r += added.size();
        }
        // Copies the unchanged lines after the last delta.
        while (o < original.length && r < revised.length) {
            append(left, original[o++], null);
            append(right, revised[r++], null);
        }
        // Moves both carets to the start so the panes open at the first row rather than at the
        // last appended line.
        left.setCaretPosition(0);
        right.setCaretPosition(0);
    }

    private static void append(JTextPane pane, String line, Color background) {
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        if (background != null) {
            StyleConstants.setBackground(attributes, background);
        }
        StyledDocument document = pane.getStyledDocument();
        try {
            // Appending at the current length is always a valid offset, and the trailing newline
            // makes each call exactly one row.
            document.insertString(document.getLength(), line + "\n", attributes);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    public JComponent getView() {
        return view;
    }

    public void clear() {
        left.setText("");
        right.setText("");
    }
}
