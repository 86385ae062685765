/*
 * Label that shows a 16-pixel swatch of its current color and keeps that color for getColor; it
 * starts with the null color, which is drawn as white.
 */
package com.xk72.charles.gui.settings;

import java.awt.Color;

import javax.swing.JLabel;

class HighlightSettingsPanel$ColorLabel extends JLabel {

    public HighlightSettingsPanel$ColorLabel() {
        super(HighlightSettingsPanel.createColorIcon(null, 16, 16));
    }

    private Color color;

    public void setColor(final Color color) {
        this.color = color;
        this.setIcon(HighlightSettingsPanel.createColorIcon(color, 16, 16));
    }

    public Color getColor() {
        return this.color;
    }
}
