/*
 * Adds the throttle values currently entered in the owning configuration panel as a new named
 * custom preset. It first reads the fields into a new ThrottlePreset. It then prompts for a name
 * until the name is non-empty and not already taken. Finally it appends the preset to the settings
 * panel's customPresets, registers it with the preset list, resyncs the selection and saves the
 * presets straight into the live configuration.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;
import com.xk72.util.StringUtils;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class ThrottleAddPresetAction extends AbstractAction {
    final ThrottleSettingsPanel settingsPanel;
    final ThrottleConfigurationPanel owner;

    ThrottleAddPresetAction(
            ThrottleConfigurationPanel configurationPanel,
            ThrottleSettingsPanel settingsPanel) {
        this.owner = configurationPanel;
        this.settingsPanel = settingsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ThrottlePreset preset;
        try {
            preset = new ThrottlePreset();
            owner.fillSetting(preset);
        } catch (SettingsException e1) {
            String field = e1.getField();
            // For a field "f" with message "m" the error reads "f: m"; without a field only the
            // message is shown, and no preset is added.
            owner.panel.ctx.error(owner.panel
                                          .getTitle() + " Error", ((null != field) ? (field + ": ") : "") + e1.getMessage());
            return;
        } catch (NumberFormatException e1) {
            // A value that fails to parse as a number only beeps, with no message and no preset.
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        while (true) {
            final String name = JOptionPane.showInputDialog(owner.addPresetButton, "Preset Name", "New Throttle Preset", JOptionPane.QUESTION_MESSAGE);
            // Cancelling the dialog yields null and abandons the add; the preset built above is
            // dropped.
            if (name == null) {
                return;
            }

            if (StringUtils.isEmpty(name)) {
                owner.panel.ctx.info("You must provide a non-empty preset name.");
                continue;
            }
            // The trimmed name is checked, so " Fast " clashes with an existing "Fast"; an empty
            // or duplicate name shows a message and prompts again.
            if (ThrottleSettingsPanel.isPresetNameUsed(owner.panel, name.trim())) {
                owner.panel.ctx.info("You must provide a unique preset name, '" + name.trim() + "' has already been used.");
                continue;
            }

            preset.setName(name.trim());
            break;
        }

        owner.panel.customPresets.add(preset);
        ThrottleSettingsPanel.updateGlobalPreset(owner.panel, preset);

        owner.syncPresetSelection();
        ThrottleSettingsPanel.saveCustomPresets(owner.panel);
    }
}
