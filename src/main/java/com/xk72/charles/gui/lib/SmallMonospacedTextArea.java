/*
 * Read-only text area that turns any look-and-feel font into Monospaced at 80% of its size,
 * rounded (13 gives 10.4, so 10); fonts set directly are untouched.
 */
package com.xk72.charles.gui.lib;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;

class SmallMonospacedTextArea extends FormUtils.MyJTextArea {
    SmallMonospacedTextArea(final String s) {
        super(s);
    }

    public void setFont(Font f) {
        if (f instanceof FontUIResource) {
            super.setFont(new FontUIResource("Monospaced", f.getStyle(), (int) Math.round(f.getSize() * 0.8)));    
        } else {
            super.setFont(f);    
        }
    }
}
