/*
 * Removes the preset selected in the owning panel's combo box from the custom preset list. It then
 * unregisters the preset from the list, resyncs the selection and saves the remaining custom
 * presets.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration.PermanentThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ThrottleRemovePresetAction extends AbstractAction {
    final ThrottleSettingsPanel settingsPanel;
    final ThrottleConfigurationPanel owner;

    ThrottleRemovePresetAction(
            ThrottleConfigurationPanel configurationPanel,
            ThrottleSettingsPanel settingsPanel) {
        this.owner = configurationPanel;
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Object selectedObject = owner.presetComboBox.getSelectedItem();
        // Only custom presets can be removed: a selection that is not a ThrottlePreset, or is a
        // permanent built-in one, leaves everything unchanged.
        if (selectedObject instanceof ThrottlePreset && !(selectedObject instanceof PermanentThrottlePreset)) {
            owner.panel.customPresets.remove(selectedObject);
            ThrottleSettingsPanel.updateGlobalObject(owner.panel, selectedObject);
            owner.syncPresetSelection();
            ThrottleSettingsPanel.saveCustomPresets(owner.panel);
        }
    }
}
