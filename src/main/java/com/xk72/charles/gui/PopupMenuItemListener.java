/*
 * Opens a provider's popup menu just below a toggle button when the button becomes selected, then
 * attaches a close listener built from this listener.
 */
package com.xk72.charles.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

final class PopupMenuItemListener implements ItemListener {

    private PopupMenuProvider menuProvider;
    final JToggleButton button;
    private ToolbarHost toolbarHost;

    PopupMenuItemListener(ToolbarHost toolbarHost, PopupMenuProvider menuProvider, JToggleButton button) {
        this.menuProvider = menuProvider;
        this.button = button;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        // Deselection does nothing, so the menu opens only on the change to selected.
        if (event.getStateChange() != ItemEvent.SELECTED) return;
        final JPopupMenu menu = menuProvider.getPopupMenu();
        // An x of 0 and a y equal to the source's height place the menu's top-left corner at the
        // component's bottom-left.
        menu.show(((Component) event.getSource()), 0, ((Component) event.getSource()).getHeight());
        // The menu is fetched from the provider, and a new close listener is added to it, on each
        // selection.
        menu.addPopupMenuListener(new PopupMenuCloseListener(this));
    }

}
