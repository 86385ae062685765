/*
 * Starts or stops session recording from a checkbox menu item. If the proxy manager has a session,
 * recording stops. Otherwise it records into the session of the selected session window, or runs
 * the frame's new-session action when no such window is selected. In each case the item's check
 * state is set directly, whatever the event's own state was.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.awt.CheckboxMenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class RecordingToggleItemListener implements ItemListener {

    private CharlesContext context;
    private CheckboxMenuItem item;
    private CharlesFrame frame;

    RecordingToggleItemListener(CharlesContext context, CheckboxMenuItem item, CharlesFrame frame) {
        this.context = context;
        this.item = item;
        this.frame = frame;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        if (context.getProxyManager().getSession() != null) {
            context.getProxyManager().setSession((Session) null);
            item.setState(false);
        } else {
            ContentFrame contentFrame;
            // The instanceof test also rejects null. Any other kind of content frame goes to the
            // new-session branch.
            if ((contentFrame = frame.getSelectedFrame()) != null && contentFrame instanceof SessionFrame) {
                context.getProxyManager().setSession(((SessionFrame) contentFrame).getSession());
                item.setState(true);
            } else {
                // Reuses the event's source and id with a null command, so the action runs as if
                // invoked from this item. The item is checked even though this listener sets no
                // session itself.
                frame.newSessionAction.actionPerformed(new ActionEvent(event.getSource(), event.getID(), null));
                item.setState(true);
            }
        }
    }

}
