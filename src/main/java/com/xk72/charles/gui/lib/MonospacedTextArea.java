/*
 * Read-only text area that swaps any look-and-feel font for the Monospaced family at the same
 * style and size; fonts set directly pass through unchanged.
 */
package com.xk72.charles.gui.lib;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;

class MonospacedTextArea extends FormUtils.MyJTextArea {
    MonospacedTextArea(final String s) {
        super(s);
    }

    public void setFont(Font f) {
        if (f instanceof FontUIResource) {
            super.setFont(new FontUIResource("Monospaced", f.getStyle(), f.getSize()));    
        } else {
            super.setFont(f);    
        }
    }
}
