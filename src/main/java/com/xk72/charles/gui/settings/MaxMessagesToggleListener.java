/*
 * Item listener that enables the maximum-messages field of the recording limits panel only while
 * its limit checkbox is selected.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MaxMessagesToggleListener implements ItemListener {

    private RecordingSettingsPanel settingsPanel;
    private RecordingSettingsPanel$LimitsPanel limitsPanel;

    MaxMessagesToggleListener(RecordingSettingsPanel$LimitsPanel limitsPanel, RecordingSettingsPanel recordingSettingsPanel) {
        this.limitsPanel = limitsPanel;
    }

    public final void itemStateChanged(ItemEvent e) {
        // Reads the checkbox itself, not the event, so both selecting and deselecting resync the
        // field.
        limitsPanel.fMaxMessages.setEnabled(limitsPanel.cbLimitMessages.isSelected());
    }
}
