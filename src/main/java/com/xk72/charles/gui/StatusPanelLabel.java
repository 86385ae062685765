/*
 * A small status-bar label with a plain, etched or rounded "lozenge" look, plus a red prominent
 * state. The lozenge look replaces etched when MacOSManager is available. Each setter records its
 * flag, then recomputes the colours and, where the shape changes, the border. Colours are also
 * recomputed whenever the appearance switches between light and dark. Painting fills a background
 * for the lozenge and etched-and-prominent cases, and picks active or inactive colours by whether
 * the frame is active.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.DarkModeSupport;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.macos.MacOSManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

class StatusPanelLabel extends JLabel {

    /**
     * When true, isValidateRoot reports this label as a validate root, so Swing revalidation stops
     * here.
     */
    private final boolean validateRoot;
    private boolean etched;
    private boolean lozenge;
    private boolean prominent;
    private boolean alt;

    private static final Color prominentBackground = Color.red;

    private Color backgroundColor, inactiveBackgroundColor;
    private Color textColor, inactiveTextColor;

    public StatusPanelLabel(String label) {
        this(label, false);
    }

    public StatusPanelLabel(String label, boolean validateRoot) {
        super(label);

        this.validateRoot = validateRoot;

        final Font font = getFont();
        // For example, a 12-point font becomes 9.96 points (12 × 0.83), always plain.
        this.setFont(font.deriveFont(Font.PLAIN, font.getSize2D() * 0.83f));
        this.setOpaque(false);
        this.setText(label);

        this.updateColors();

        // The plain and lozenge palettes depend on dark mode, so colours are recomputed on each
        // appearance change.
        DarkModeSupport.addAppearanceListener(this, (evt) -> updateColors());
    }

    public void setEtched(boolean etched) {
        // With MacOSManager available, the flag sets lozenge and leaves etched untouched; LCD text
        // rendering follows the lozenge flag.
        if (MacOSManager.isAvailable()) {
            lozenge = etched;
            UIUtils.setLcdTextEnabled(this, Boolean.valueOf(lozenge));
        } else this.etched = etched;

        this.updateColors();
        this.updateBorder();
    }

    public void setAlt(boolean alt) {
        this.alt = alt;
        this.updateColors();
    }

    public void setProminent(boolean prominent) {
        this.prominent = prominent;
        this.updateColors();
        this.updateBorder();
    }

    private void updateBorder() {
        if (etched)
            this.setBorder(new CompoundBorder(new EtchedBorder(EtchedBorder.LOWERED), new EmptyBorder(0, 4, 0, 4)));
        else if (lozenge)
            this.setBorder(new EmptyBorder(2, 8, 2, 8));
        else
            this.setBorder(null);
    }

    private void updateColors() {
        // The early return leaves inactiveTextColor at the value from the previous computation.
        if (prominent) {
            textColor = Color.WHITE;
            backgroundColor = prominentBackground;
            inactiveBackgroundColor = new Color(128, 0, 0);
            return;
        } else if (lozenge) {
            textColor = Color.WHITE;
            inactiveTextColor = new Color(132, 132, 132);

            // The alt variant is lighter in both modes, and inactive backgrounds are lighter than
            // active ones. For example, light mode without alt gives grey 144 active and grey 182
            // inactive.
            if (isDarkMode()) {
                if (alt) {
                    backgroundColor = new Color(144, 144, 144);
                    inactiveBackgroundColor = new Color(182, 182, 182);
                } else {
                    backgroundColor = new Color(128, 128, 128);
                    inactiveBackgroundColor = new Color(144, 144, 144);
                }
            } else {
                if (alt) {
                    backgroundColor = new Color(166, 166, 166);
                    inactiveBackgroundColor = new Color(204, 204, 204);
                } else {
                    backgroundColor = new Color(144, 144, 144);
                    inactiveBackgroundColor = new Color(182, 182, 182);
                }
            }
        } else {
            if (isDarkMode()) textColor = Color.WHITE;
            else textColor = Color.BLACK;
            inactiveTextColor = new Color(132, 132, 132);
            // The plain style paints no background, so both background colours are cleared.
            inactiveBackgroundColor = backgroundColor = null;
        }
    }

    private boolean isDarkMode() {
        return DarkModeSupport.isDarkAppearance(this);
    }

    @Override
    public void paint(Graphics g) {
        if (lozenge) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(currentBackground());
            // Fills the whole label with 8-pixel rounded corners before the text is drawn. g2 is a
            // copy, so the antialiasing hint does not reach super.paint.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
        } else if (etched && prominent) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(currentBackground());
            final Insets insets = getBorder().getBorderInsets(this);
            // Fills inside the border insets, widened by 4 pixels on the left and 8 in all. For
            // example, insets of 6 (etched 2 plus empty 4) on a 100-wide label fill from x=2 with
            // width 96.
            g2.fillRect(insets.left - 4, insets.top, getWidth() + 8 - (insets.left + insets.right), getHeight() - (insets.top + insets.bottom));
        }

        // Foreground is chosen right before painting, so it follows whether the containing frame
        // is active.
        setForeground(UIUtils.isFrameActive(this) ? textColor : inactiveTextColor);
        super.paint(g);
    }

    private Color currentForeground() {
        if (UIUtils.isFrameActive(this)) return textColor;
        else return inactiveTextColor;
    }

    /**
     * Null in the plain style, which paint never fills.
     */
    private Color currentBackground() {
        if (UIUtils.isFrameActive(this)) return backgroundColor;
        else return inactiveBackgroundColor;
    }

    @Override
    public boolean isValidateRoot() {
        if (validateRoot) return true;
        return super.isValidateRoot();
    }

}
