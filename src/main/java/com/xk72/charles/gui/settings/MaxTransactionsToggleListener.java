/*
 * Enables the maximum transactions field in the limits panel exactly when the limit check box is
 * selected, checked again on every item event.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MaxTransactionsToggleListener implements ItemListener
{
    private RecordingSettingsPanel settingsPanel;
    private RecordingSettingsPanel$LimitsPanel limitsPanel;

    MaxTransactionsToggleListener(RecordingSettingsPanel$LimitsPanel limitsPanel, RecordingSettingsPanel settingsPanel)
    {
        this.limitsPanel = limitsPanel;
    }

    @Override
    public final void itemStateChanged(ItemEvent e)
    {
        limitsPanel.fMaxTransactions.setEnabled(limitsPanel.cbLimit.isSelected());
    }
}
