/*
 * Read-only text area that shrinks any look-and-feel font to 80% of its size, rounded, so size 13
 * becomes 10; fonts set directly are left unchanged.
 */
package com.xk72.charles.gui.lib;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;

class ScaledTextArea extends FormUtils.MyJTextArea {
    ScaledTextArea(String s) {
        super(s);
    }
    public void setFont(Font f) {
        if (f instanceof FontUIResource) {
            super.setFont(new FontUIResource(f.getFamily(), f.getStyle(), (int) Math.round(f.getSize() * 0.8)));    
        } else {
            super.setFont(f);    
        }
    }
}
