/*
 * Keeps the tray in step with a property whose non-null new value means recording is on. It checks
 * or unchecks the menu item, stores the flag on the shared FrameStateHelper, and rebuilds the tray
 * image from that helper.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.awt.TrayIcon;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class TrayIconStateListener implements PropertyChangeListener {

    private CheckboxMenuItem item;
    private FrameStateHelper model;
    private TrayIcon icon;

    TrayIconStateListener(CheckboxMenuItem item, FrameStateHelper model, TrayIcon icon) {
        this.item = item;
        this.model = model;
        this.icon = icon;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event) {
        item.setState(event.getNewValue() != null);
        // Written before buildImage is called, so the new image is built after the flag is
        // updated.
        model.recordingOn = (event.getNewValue() != null);
        icon.setImage(model.buildImage());
    }

}
