/*
 * Scroll pane that keeps a viewer reference; under Aqua it turns optimized drawing off, so Swing
 * repaints as if children may overlap.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.UIUtils;

import javax.swing.JScrollPane;

class ViewerScrollPane extends JScrollPane 
// end class definition
{
    final AbstractViewer viewer;

    ViewerScrollPane(final AbstractViewer abstractViewer) {
        this.viewer = abstractViewer;
    }

    @Override
    public boolean isOptimizedDrawingEnabled() {
        return UIUtils.isAqua() ? false : super.isOptimizedDrawingEnabled();
    }
}
