/*
 * Turns the condition panel's name field on when a header condition type is selected, and off for
 * the method, response code and tag types.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$ConditionType;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ConditionTypeListener implements ItemListener {
    private HighlightSettingsPanel$ConditionPanel conditionPanel;

    ConditionTypeListener(HighlightSettingsPanel$ConditionPanel conditionPanel) {
        this.conditionPanel = conditionPanel;
    }

    @Override
    public final void itemStateChanged(ItemEvent itemEvent) {
        // Value 1 is ItemEvent.SELECTED. The deselection event for the previous item is ignored,
        // so only the newly chosen type decides the field's state.
        if (itemEvent.getStateChange() == 1) {
            switch ((CategoryConfiguration$ConditionType) itemEvent.getItem()) {
                case REQUEST_HEADER:
                case RESPONSE_HEADER:
                    this.conditionPanel.name.setEnabled(true);
                    return;
                case REQUEST_METHOD:
                case RESPONSE_CODE:
                case TAG:
                    this.conditionPanel.name.setEnabled(false);
                    break;
                // Any other condition type leaves the field enabled or disabled as it already was.
                default:
                    break;
            }
        }
    }
}
