package com.xk72.charles.gui.lib;

import javax.swing.JEditorPane;

/**
 * Plain text area for large bodies: very long lines are painted only near the visible area, and
 * line wrapping breaks at whitespace when it is turned on.
 */
public class BetterTextArea extends JEditorPane {

    /**
     * Read by the paragraph views when they lay out their lines.
     */
    boolean wrap;

    public BetterTextArea() {
        // The kit is given this component so its views can read wrap.
        setEditorKit(new BetterTextAreaKit(this));
    }

    public boolean getLineWrap() {
        return wrap;
    }

    public void setLineWrap(boolean wrap) {
        boolean old = this.wrap;
        this.wrap = wrap;
        // Fires with the old and new values; revalidate makes the views lay out again under the
        // new setting.
        firePropertyChange("lineWrap", old, wrap);
        revalidate();
        repaint();
    }
}
