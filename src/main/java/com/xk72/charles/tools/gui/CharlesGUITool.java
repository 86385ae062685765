package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.CharlesTool;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * A tool shown in the menus.
 */
public interface CharlesGUITool extends CharlesTool {

    /**
     * The action of the tool's menu item.
     */
    Action getAction();

    /**
     * The menu shortcut, or null.
     */
    KeyStroke getAccelerator();

    /**
     * Decides how the tool's check box menu item behaves: with a panel it runs getAction(),
     * without one it switches the tool.
     */
    boolean hasSettingsPanel();

    /**
     * A new panel showing the current configuration; null if the tool has none.
     */
    SettingsPanel getSettingsPanel();

    /**
     * The label of the action that opens the settings panel.
     */
    String getSettingsPanelActionName();
}
