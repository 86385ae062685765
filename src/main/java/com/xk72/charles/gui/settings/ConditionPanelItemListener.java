/*
 * Re-runs the condition panel's regex validation through its static helper whenever an item
 * listened to changes selection state, so the check follows the current choice.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ConditionPanelItemListener
        implements ItemListener
{
    private HighlightSettingsPanel$ConditionPanel panel;

    ConditionPanelItemListener(HighlightSettingsPanel$ConditionPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public final void itemStateChanged(ItemEvent e)
    {
        HighlightSettingsPanel$ConditionPanel.validateRegex(this.panel);
    }
}
