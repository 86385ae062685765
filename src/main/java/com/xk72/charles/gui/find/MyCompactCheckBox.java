package com.xk72.charles.gui.find;

import javax.swing.JCheckBox;

/**
 * A check box in the small size variant, for the search options.
 */
final class MyCompactCheckBox extends JCheckBox {

    MyCompactCheckBox(String text) {
        super(text);
        // Look and feels that do not know this client property ignore it.
        putClientProperty("JComponent.sizeVariant", "small");
    }
}
