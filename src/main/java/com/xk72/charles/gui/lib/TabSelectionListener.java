/*
 * Keeps the tabbed desktop pane in step with its content frames. A frame that reports it is closed
 * is removed, and a frame that reports it is selected is selected in the pane.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class TabSelectionListener implements PropertyChangeListener {
    private TabbedDesktopPane pane;

    TabSelectionListener(TabbedDesktopPane tp) {
        pane = tp;
    }

    public final void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("closed")) {
            // Only changes to true take effect, and the event source must be a ContentFrame.
            if ((Boolean) evt.getNewValue()) {
                pane.removeFrame((ContentFrame) evt.getSource());
            }
        } else if (evt.getPropertyName().equals("selected")) {
            if ((Boolean) evt.getNewValue()) {
                pane.selectFrame((ContentFrame) evt.getSource());
            }
        }
    }
}
