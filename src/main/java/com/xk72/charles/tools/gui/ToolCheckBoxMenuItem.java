package com.xk72.charles.tools.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;

/**
 * Menu item of a tool that can be switched on and off. It is ticked while the tool is active.
 * Choosing it opens the tool's settings, or, for a tool without settings, switches it on or off.
 */
public class ToolCheckBoxMenuItem extends JCheckBoxMenuItem {

    private final CharlesGUITool tool;

    /**
     * @param withAccelerator whether the item shows the tool's shortcut
     */
    public ToolCheckBoxMenuItem(CharlesGUITool tool, boolean withAccelerator) {
        this.tool = tool;
        if (tool.hasSettingsPanel()) {
            setAction(tool.getAction());
        } else {
            setText(tool.getName());
        }
        if (withAccelerator) {
            setAccelerator(tool.getAccelerator());
        }
        // Starts in step with the tool; the listener below keeps it there.
        setSelected(tool.isActive());
        tool.addToolListener(new ToolListener() {
            @Override
            public void toolActivated(CharlesTool t) {
                setSelected(true);
            }

            @Override
            public void toolDeactivated(CharlesTool t) {
                setSelected(false);
            }
        });
    }

    /**
     * Clicking toggles the tick before the action runs; once it has run the tick shows the tool's
     * real state again.
     */
    @Override
    protected void fireActionPerformed(ActionEvent event) {
        if (!tool.hasSettingsPanel()) {
            // isSelected() already holds the toggled tick, so this switches the tool to the state
            // the user clicked.
            tool.activate(isSelected());
        }
        super.fireActionPerformed(event);
        // For a tool with a settings panel the click changed only the tick, so the tick is reset
        // to the tool's real state.
        setSelected(tool.isActive());
    }
}
