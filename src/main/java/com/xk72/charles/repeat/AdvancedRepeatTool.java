/*
 * Exposes the advanced repeat action from the main frame's action switchboard as a tool, adding
 * nothing beyond its name and that lookup.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.tools.lib.ActionOnlyCharlesTool;

import javax.swing.Action;

public class AdvancedRepeatTool extends ActionOnlyCharlesTool {
    public AdvancedRepeatTool() {
        super("AdvancedRepeat");
    }

    @Override
    public Action getAction() {
        return CharlesFrame.getInstance().getActionSwitchboard().advancedRepeatAction;
    }
}
