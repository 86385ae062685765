/*
 * Static helpers for building Swing forms: bold labels, read-only wrapping text areas in several
 * fonts, MigLayout managers with preset constraints, and separators. Every text-area factory ends
 * in styleTextArea, which makes the area word-wrapped, uneditable, unfocusable and see-through.
 * Most layout factories funnel into createFullLayout, which builds a single stretching column that
 * wraps after each component. The class also serves as a value object for a parsed byte range,
 * whose instances come only from parseContentRange.
 */
package com.xk72.charles.gui.lib;

import java.awt.Font;
import java.awt.LayoutManager;
import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;

import net.miginfocom.swing.MigLayout;

public class FormUtils {

    public FormUtils() {
    }

    public static TitledBorder titledBorder(String name) {
        return new TitledBorder(name);
    }
    
    public static void addTitledBorder(JPanel p, String name) {
        UIUtils.setPanelTitle(p, name);
    }
    
    /**
     * Base text area for the factories; the subclasses override setFont to change the family or
     * size of look-and-feel fonts.
     */
    static class MyJTextArea extends JTextArea {
        MyJTextArea(String s, int width) {
            // Sized to the width in pixels, so the text wraps at it until a layout gives the
            // area its own width; the height follows the wrapped text.
            super(s);
            setSize(width, Short.MAX_VALUE);
        }
        /**
         * Leaves the size unset; the monospaced and scaled subclasses use this form.
         */
        MyJTextArea(String s) {
            super(s);
        }
        /**
         * Rebuilding the font as a new FontUIResource keeps it marked as a look-and-feel default,
         * so a later look-and-feel update can still replace it.
         */
        public void setFont(Font f) {
            if (f instanceof FontUIResource) {
                super.setFont(new FontUIResource(f.getFamily(), f.getStyle(), f.getSize()));    
            } else {
                super.setFont(f);    
            }
        }
    }

    public static JLabel createBoldLabel(String title) {
        JLabel l = new JLabel(title);
        // deriveFont keeps the family and size and changes only the style to bold.
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        return l;
    }

    public static JTextArea createTextArea(String s) {
        // Wraps at 500 pixels until a layout gives the area its own width.
        return createWrappedTextArea(s, 500);
    }

    /**
     * The wrapped text that tells what a settings panel is for.
     */
    public static JTextArea createBlurb(String s) {
        return createTextArea(s);
    }

    /**
     * Help beneath a field, wrapped in the smaller type.
     */
    public static JTextArea createHelpText(String s) {
        return createScaledTextArea(s);
    }
    
    public static JTextArea createWrappedTextArea(String s, int width) {
        MyJTextArea a = new MyJTextArea(s, width);
        return styleTextArea(a);
    }

    public static JTextArea createMonospacedTextArea(String s) {
        MonospacedTextArea a = new MonospacedTextArea(s);
        return styleTextArea(a);
    }

    public static JTextArea createScaledTextArea(String s) {
        ScaledTextArea a = new ScaledTextArea(s);
        return styleTextArea(a);
    }

    public static JTextArea createSmallMonospacedTextArea(String s) {
        SmallMonospacedTextArea a = new SmallMonospacedTextArea(s);
        return styleTextArea(a);
    }

    private static JTextArea styleTextArea(JTextArea a) {
        a.setWrapStyleWord(true);
        a.setLineWrap(true);
        a.setEditable(false);
        // Unfocusable, so keyboard focus traversal skips the text.
        a.setFocusable(false);
        // A null background and no opacity let the parent's background show through, so the text
        // reads like a label.
        a.setBackground(null);
        a.setOpaque(false);
        return a;
    }

    private static LayoutManager createFilledPanelLayout() {
        return createFullLayout(null, null, false, true);
    }

    public static LayoutManager createLayout() {
        return createFullLayout(null, null, false, false);
    }

    public static LayoutManager createFormLayout() {
        return createZeroInsetLayout(null, false, false);
    }

    public static LayoutManager createInsetLayout() {
        // Insets come from UIUtils, prefixed with the MigLayout "ins" keyword.
        return createFullLayout("ins " + UIUtils.getPanelLayoutConstraints(), null, false, false);
    }

    public static LayoutManager createFilledLayout() {
        return createZeroInsetLayout(null, false, true);
    }

    public static LayoutManager createDialogLayout() {
        // One filling column; each component wraps onto its own row, with the standard dialog
        // insets.
        return new MigLayout("wrap, fill, ins dialog", "[fill]");
    }

    public static LayoutManager createWideLayout() {
        return createColumnLayout(500);
    }

    public static LayoutManager createNarrowLayout() {
        return createColumnLayout(400);
    }

    public static LayoutManager createColumnLayout(int w) {
        // For example, w = 500 gives the column constraint "[500lp, fill]": one column 500 logical
        // pixels wide whose components fill it.
        return new MigLayout("wrap, fillx, ins 0", "[" + w + "lp, fill]");
    }

    private static LayoutManager createLabelledLayout(String labelX) {
        return createFullLayout(null, labelX, false, false);
    }

    private static LayoutManager createTitledLayout(String constraints) {
        return createZeroInsetLayout(constraints, false, false);
    }

    private static LayoutManager createGrowingLayout(String constraints, boolean rGrow) {
        return createFullLayout(null, constraints, rGrow, false);
    }

    private static LayoutManager createFullLayout(String constraints, boolean rGrow, boolean fillY) {
        return createFullLayout(null, constraints, rGrow, fillY);
    }

    public static LayoutManager createPanelLayout(String constraints, boolean rGrow) {
        return createZeroInsetLayout(constraints, rGrow, false);
    }

    public static LayoutManager createZeroInsetLayout(String constraints, boolean rGrow, boolean fillY) {
        return createFullLayout("ins 0", constraints, rGrow, fillY);
    }

    public static LayoutManager createNoInsetLayout() {
        // Zero top and bottom insets, with left and right given as n.
        return createFullLayout("ins 0 n 0 n", null, false, false);
    }

    /**
     * Worked example: createFullLayout("ins 0", "label", true, false) yields layout
     * "wrap,fillx,ins 0", column "[label,fill,grow]" and row "[fill]r", where the trailing r or u
     * picks a related or unrelated gap between rows. Passing fillY adds filly so rows stretch
     * vertically too.
     */
    public static LayoutManager createFullLayout(String constraints, String labelX, boolean rGrowY, boolean fillY) {
        LayoutManager lm = new MigLayout(
                "wrap,fillx" + (fillY ? ",filly" : "") + (constraints != null ? "," + constraints : ""),
                "[" + (labelX != null ? labelX + "," : "") + "fill,grow]",
                "[fill]" + (rGrowY ? "r" : "u"));
        return lm;
    }

    public static LayoutManager createDefaultFormLayout() {
        return createLabelFormLayout(null);
    }

    public static LayoutManager createLabelFormLayout(String constraints) {
        // Two columns, a label column and a growing field column; wrap starts a new row after
        // every second component.
        return new MigLayout("wrap,fillx,ins 0" + (constraints != null ? "," + constraints : ""), "[label][fill,grow]");
    }

    public static void addSeparator(JPanel p) {
        // Spans the whole row and grows only horizontally, with an unrelated gap above and below.
        p.add(new JSeparator(), "span, growx, growy 0, gapy u u");
    }


    /**
     * The range fields are filled only by the private constructor that parseContentRange calls.
     */
    private long start;
    private long end;
    private long size;

    private FormUtils(long start, long end, long size) {
        this.start = start;
        this.end = end;
        this.size = size;
    }

    /**
     * Parses "bytes START-END/SIZE": for example "bytes 0-499/1234" gives start 0, end 499, size
     * 1234 and a getLength of 500. The unit must be exactly "bytes". A non-numeric part such as a
     * "*" size throws ParseException, whose offset points at the start of the part that failed.
     * Null input throws NullPointerException.
     */
    public static FormUtils parseContentRange(String range) throws ParseException {
        if (range == null) throw new NullPointerException();
        int index;
        int position = 0;
        int last = -1;

        // The unit ends at the first space.
        index = range.indexOf(' ');
        if (index == -1) throw new ParseException(range, position);

        String unit = range.substring(0, index);
        if (!"bytes".equals(unit)) throw new ParseException(range, position);
        last = index;

        // Each search resumes just past the previous delimiter.
        index = range.indexOf('-', last + 1);
        if (index == -1) throw new ParseException(range, last + 1);
        long start;
        try {
            start = Long.parseLong(range.substring(last + 1, index));
        } catch (NumberFormatException e) {
            throw new ParseException(range, last + 1);
        }
        last = index;

        index = range.indexOf('/', last + 1);
        if (index == -1) throw new ParseException(range, last + 1);
        long length;
        try {
            // This second number becomes the end position, not a length.
            length = Long.parseLong(range.substring(last + 1, index));
        } catch (NumberFormatException e) {
            throw new ParseException(range, last + 1);
        }
        last = index;

        long size;
        try {
            // Takes everything after the slash, so any trailing text makes the parse fail.
            size = Long.parseLong(range.substring(last + 1));
        } catch (NumberFormatException e) {
            throw new ParseException(range, last + 1);
        }

        return new FormUtils(start, length, size);
    }

    private static String contentRangeHeader = "Content-Range";

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getSize() {
        return size;
    }

    public long getLength() {
        // The end is inclusive, so the range 0-499 covers 500 bytes.
        return end + 1 - start;
    }
}
