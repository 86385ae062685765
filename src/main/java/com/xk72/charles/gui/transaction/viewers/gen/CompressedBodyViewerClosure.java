/*
 * A hex and ASCII pane tied to a CompressedViewer that ignores every request to scroll a rectangle
 * into view, so it never moves its viewport on its own.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Rectangle;

class CompressedBodyViewerClosure extends HexAsciiTextPane {
    final CompressedViewer viewer;

    CompressedBodyViewerClosure(CompressedViewer compressedbodyviewer) {
        super();
        viewer = compressedbodyviewer;
    }

    @Override
    public void scrollRectToVisible(Rectangle rectangle) {
    }
}
