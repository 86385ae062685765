/*
 * Empties the warnings-seen collection of the user interface configuration, reached through the
 * prompts panel's context, each time the action fires.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearWarningsListener implements ActionListener
{
    private PromptsSettingsPanel panel;

    ClearWarningsListener(PromptsSettingsPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        this.panel.ctx.getConfiguration().getUserInterfaceConfiguration().getWarningsSeen().clear();
    }

}
