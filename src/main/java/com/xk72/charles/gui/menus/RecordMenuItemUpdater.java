/*
 * Keeps the record menu item's label and enabled state in step with the "recordingSession"
 * property and follows renames of the recorded session's frame. It does this by adding itself to
 * that frame as a "name" listener.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

final class RecordMenuItemUpdater implements PropertyChangeListener {

    private JMenuItem menuItem;
    private CharlesFrame frame;
    private ProxyMenu proxyMenu;

    RecordMenuItemUpdater(ProxyMenu proxyMenu, JMenuItem menuitem, CharlesFrame frame) {
        this.menuItem = menuitem;
        this.frame = frame;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("recordingSession")) {
            // A non-null new value means a session is now being recorded. The listener moves from
            // the old session's frame to the new one, so rename events come only from the current
            // session.
            if (evt.getNewValue() != null) {
                Session session = (Session) evt.getOldValue();
                if (session != null) {
                    SessionFrame sessionFrame = CharlesFrame.getInstance().findSessionFrame(session);
                    if (sessionFrame != null) {
                        // Detaching from the previous frame keeps its later renames from rewriting
                        // this label.
                        sessionFrame.removePropertyChangeListener("name", this);
                    }
                }

                menuItem.setEnabled(true);

                session = (Session) evt.getNewValue();
                SessionFrame sessionFrame = CharlesFrame.getInstance().findSessionFrame(session);
                // If no frame matches the session, the item is enabled but keeps its previous
                // text.
                if (sessionFrame != null) {
                    menuItem.setText("Stop Recording (" + sessionFrame.getName() + ")"); // NON-NLS
                    sessionFrame.addPropertyChangeListener("name", this);
                }
            } else {
                // With no session recording, the item is usable only while the selected frame is a
                // SessionFrame; a null selection or any other frame type disables it.
                ContentFrame selectedFrame = frame.getSelectedFrame();
                if (selectedFrame != null && selectedFrame instanceof SessionFrame) {
                    menuItem.setEnabled(true);

                } else {
                    menuItem.setEnabled(false);
                }

                menuItem.setText("Start Recording");
            }
        } else if (evt.getPropertyName().equals("name")) {
            // Rename events from the registered frame carry the new name, which replaces the whole
            // label.
            menuItem.setText("Stop Recording (" + evt.getNewValue() + ")"); // NON-NLS
        }
    }

}
