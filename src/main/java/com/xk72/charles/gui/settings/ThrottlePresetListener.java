/*
 * Applies a throttle preset to the configuration panel when one is selected, then refreshes the
 * panel's buttons on every item event.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleSetting;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ThrottlePresetListener implements ItemListener
{
    private ThrottleSettingsPanel settingsPanel;
    private ThrottleConfigurationPanel configurationPanel;

    ThrottlePresetListener(ThrottleConfigurationPanel configurationPanel, ThrottleSettingsPanel settingsPanel)
    {
        this.configurationPanel = configurationPanel;
    }

    @Override
    public final void itemStateChanged(ItemEvent e)
    {
        Object item;
        // Skipping the preset while updating is true stops a selection made during a panel update
        // from calling applySettings again.
        if (e.getStateChange() == ItemEvent.SELECTED && !this.configurationPanel.updating)
        {
            item = e.getItem();
            // Items that are not presets are ignored here; only the button refresh below still
            // runs.
            if (item instanceof ThrottlePreset)
            {
                this.configurationPanel.applySettings((ThrottleSetting) (ThrottlePreset) item);
            }
        }
        configurationPanel.updateButtonStates();
    }
}
