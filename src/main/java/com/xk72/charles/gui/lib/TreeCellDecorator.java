/*
 * Single callback that receives a tree cell renderer and a component to decorate.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JComponent;

public interface TreeCellDecorator {
    void decorate(CharlesTreeCellRenderer r, JComponent component);
}
