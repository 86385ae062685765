/*
 * Forces a check item to mirror the configuration's tool-enabled flag whenever the item's state
 * changes, so a toggle that the configuration does not reflect is reverted.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;

final class ToolEnabledSyncListener implements ItemListener {
    private JCheckBoxMenuItem menuItem;
    private ViewMenu viewMenu;
    private TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration;

    ToolEnabledSyncListener(ViewMenu viewMenu, JCheckBoxMenuItem menuItem, TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration) {
        this.menuItem = menuItem;
        this.configuration = configuration;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        // Resetting the selection fires this listener again, but by then the item and the flag
        // agree, so the second call does nothing and no loop forms.
        if (menuItem.isSelected() != configuration.isToolEnabled())
            menuItem.setSelected(configuration.isToolEnabled());
    }
}
