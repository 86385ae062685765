/*
 * Hex and ASCII pane whose scrollRectToVisible does nothing, so scroll requests never move its
 * view.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Rectangle;

class HexBodyViewerClosure extends HexAsciiTextPane {
    HexBodyViewerClosure(HexBodyViewer hexBodyViewer) {
        super();
    }

    @Override
    public void scrollRectToVisible(Rectangle rect) {
    }
}
