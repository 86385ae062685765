/*
 * Builds the throttle settings form. It has ten text fields for bandwidth, utilisation, latency,
 * MTU, reliability, stability and the unstable quality range, plus a preset combo box and
 * Add/Remove Preset buttons, all in one MigLayout panel. applySettings fills the fields from a
 * ThrottleSetting, and buildSetting parses them back through the owning ThrottleSettingsPanel's
 * converters with per-field bounds. Field edits and preset selections go to separate listener
 * objects that receive this instance and share its updating flag. syncPresetSelection uses that
 * flag to select the preset matching the current fields without looping back through those
 * listeners.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration.PermanentThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleSetting;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.EnableAwareJPanel;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

final class ThrottleConfigurationPanel
{
    /**
     * The owning settings panel, used for number formatting, parsing and preset lookup, and also
     * handed to every listener and action.
     */
    final ThrottleSettingsPanel panel;
    private final JPanel configPanel;
    private final JTextField bandwidthDownField;
    private final JTextField bandwidthUpField;
    private final JTextField utilisationDownField;
    private final JTextField utilisationUpField;
    private final JTextField latencyField;
    private final JTextField stabilityField;
    private final JTextField mtuField;
    private final JTextField lowQualityField;
    private final JTextField highQualityField;
    private final JTextField reliabilityField;
    /**
     * Holds the permanent presets from loadPresets plus any added through addPreset; a null
     * selection stands for values that match no preset.
     */
    final JComboBox<ThrottlePreset> presetComboBox;
    final JButton addPresetButton;
    private final JButton removePresetButton;
    // Set while the fields are filled or the preset is synced, so listeners don't react to our own changes
    boolean updating;

    public ThrottleConfigurationPanel(final ThrottleSettingsPanel panel)
    {
        this.panel = panel;

        bandwidthDownField   = new JTextField(7);
        bandwidthUpField     = new JTextField(7);
        utilisationDownField = new JTextField(7);
        utilisationUpField   = new JTextField(7);
        latencyField         = new JTextField(7);
        stabilityField       = new JTextField(7);
        mtuField             = new JTextField(7);
        lowQualityField      = new JTextField(3);
        highQualityField     = new JTextField(3);
        reliabilityField     = new JTextField(7);

        presetComboBox = new JComboBox<ThrottlePreset>();
        presetComboBox.addItemListener(new ThrottlePresetListener(this, panel));
        
        // A single listener instance is shared by all ten fields, so an edit in any of them goes
        // to the same handler.
        ThrottleFieldListener listener = new ThrottleFieldListener(this, panel);

        bandwidthDownField  .getDocument().addDocumentListener(listener);        
        utilisationDownField.getDocument().addDocumentListener(listener);        
        bandwidthUpField    .getDocument().addDocumentListener(listener);        
        utilisationUpField  .getDocument().addDocumentListener(listener);        
        latencyField        .getDocument().addDocumentListener(listener);        
        reliabilityField    .getDocument().addDocumentListener(listener);        
        mtuField            .getDocument().addDocumentListener(listener);        
        stabilityField      .getDocument().addDocumentListener(listener);        
        lowQualityField     .getDocument().addDocumentListener(listener);        
        highQualityField    .getDocument().addDocumentListener(listener);
        
        addPresetButton = new JButton("Add Preset");
        addPresetButton.addActionListener(new ThrottleAddPresetAction(this, panel));
    
        removePresetButton = new JButton("Remove Preset");
        removePresetButton.addActionListener(new ThrottleRemovePresetAction(this, panel));
    
        // Three columns (label, download, upload); the layout wraps after every third cell, so
        // rows holding one value end early with an explicit "wrap".
        configPanel = new EnableAwareJPanel(new MigLayout("wrap,fillx,ins 0", "[label][fill][fill]"));
        {
            EnableAwareJLabel label = new EnableAwareJLabel("Throttle preset:", presetComboBox);
            label.setToolTipText("Set the throttle configuration based on preset connection characteristics.");
            configPanel.add(label);
            configPanel.add(presetComboBox, "span");
            // "skip" leaves the label column empty so the Download and Upload headings sit above
            // the two bandwidth fields.
            configPanel.add(new EnableAwareJLabel("Download", bandwidthDownField), "skip");
            configPanel.add(new EnableAwareJLabel("Upload", bandwidthUpField));
            configPanel.add(new EnableAwareJLabel("Bandwidth (kbps):", bandwidthDownField));
            configPanel.add(bandwidthDownField);
            configPanel.add(bandwidthUpField);
            configPanel.add(new EnableAwareJLabel("Utilisation (%):", utilisationDownField));
            configPanel.add(utilisationDownField);
            configPanel.add(utilisationUpField);
            configPanel.add(new EnableAwareJLabel("Round-trip latency (ms):", latencyField));
            configPanel.add(latencyField, "wrap");
            configPanel.add(new EnableAwareJLabel("MTU (bytes):", mtuField));
            configPanel.add(mtuField, "wrap");
            configPanel.add(new EnableAwareJLabel("Reliability (%):", "Likelihood a connection will fail completely", reliabilityField));
            configPanel.add(reliabilityField, "wrap");
            configPanel.add(new EnableAwareJLabel("Stability (%):", "Likelihood a connection will be unstable", stabilityField));
            configPanel.add(stabilityField, "wrap");
            configPanel.add(new EnableAwareJLabel("Unstable quality range (%):", "The quality range for unstable connections", lowQualityField));
            // "split 2" puts the low and high quality fields side by side in one cell.
            configPanel.add(lowQualityField, "split 2");
            configPanel.add(highQualityField, "wrap");
            // Both buttons share one cell that spans the whole row and is centred.
            configPanel.add(addPresetButton, "split 2, span, center, wmin button");
            configPanel.add(removePresetButton, "wmin button");
        }
        // The combo is still empty here, so a null selection leaves Add enabled and Remove
        // disabled, provided the config panel reports itself enabled.
        updateButtonStates();
    }

    /**
     * Replaces every entry, including any added through addPreset, with the permanent PRESETS
     * list.
     */
    public final void loadPresets()
    {
        presetComboBox.removeAllItems();
        for (PermanentThrottlePreset preset : ThrottlingConfiguration.PRESETS) {
            presetComboBox.addItem(preset);
        }
        
        // Setting the row count to the item count lets the dropdown show every preset without
        // scrolling; addPreset and removePreset repeat this after each change.
        presetComboBox.setMaximumRowCount(presetComboBox.getItemCount());
    }

    public final void addPreset(ThrottlePreset preset)
    {
        presetComboBox.addItem(preset);
        presetComboBox.setMaximumRowCount(presetComboBox.getItemCount());
    }

    public final void removePreset(Object preset)
    {
        presetComboBox.removeItem(preset);
        presetComboBox.setMaximumRowCount(presetComboBox.getItemCount());
    }

    public final JPanel getConfigPanel()
    {
        return configPanel;
    }

    /**
     * Fields are filled while updating is true so listeners that check it treat the edits as the
     * panel's own; the finally clears the flag even if a getter throws.
     */
    public final void applySettings(ThrottleSetting setting)
    {
        updating = true;

        try {
            populateFields(setting);
        }
        finally {
            updating = false;
        }

        // This must run after the flag is cleared, because syncPresetSelection returns at once
        // while updating is true; the preset is matched once against all the new values.
        syncPresetSelection();
    }

    private void populateFields(ThrottleSetting setting)
    {
        // Only the bandwidths go through the panel's number formatting; the other values are plain
        // string conversions of their getters.
        bandwidthDownField  .setText(ThrottleSettingsPanel.formatNumber(panel, setting.getBandwidthDown()));
        bandwidthUpField    .setText(ThrottleSettingsPanel.formatNumber(panel, setting.getBandwidthUp()));
        utilisationDownField.setText("" + setting.getUtilisationDown());
        utilisationUpField  .setText("" + setting.getUtilisationUp());
        latencyField        .setText("" + setting.getLatency());
        reliabilityField    .setText("" + setting.getReliability());
        mtuField            .setText("" + setting.getMtu());
        stabilityField      .setText("" + setting.getStability());
        lowQualityField     .setText("" + setting.getLowQuality());
        highQualityField    .setText("" + setting.getHighQuality());
    }

    public final ThrottleSetting buildSetting() throws SettingsException
    {
        ThrottleSetting setting = new ThrottleSetting();

        fillSetting(setting);

        return setting;
    }

    /**
     * Integer fields are checked against bounds of 0 to 100 for percentages and 0 to
     * Integer.MAX_VALUE for latency and MTU. If any converter throws, the earlier setters have
     * already run, so a caller-supplied setting can be left partly updated.
     */
    final void fillSetting(final ThrottleSetting setting) throws SettingsException
    {
        setting.setBandwidthDown(panel.prefToDouble("Download Bandwidth", bandwidthDownField.getText(), true));
        setting.setBandwidthUp(panel.prefToDouble("Upload Bandwidth", bandwidthUpField.getText(), true));
        setting.setUtilisationDown(panel.prefToInt("Download Utilisation", utilisationDownField.getText(), 0, 100));
        setting.setUtilisationUp(panel.prefToInt("Upload Utilisation", utilisationUpField.getText(), 0, 100));
        setting.setLatency(panel.prefToInt("Latency", latencyField.getText(), 0, Integer.MAX_VALUE));
        setting.setReliability(panel.prefToInt("Reliability", reliabilityField.getText(), 0, 100));
        setting.setMtu(panel.prefToInt("MTU", mtuField.getText(), 0, Integer.MAX_VALUE));
        setting.setStability(panel.prefToInt("Stability", stabilityField.getText(), 0, 100));
        setting.setLowQuality(panel.prefToInt("Low Quality", lowQualityField.getText(), 0, 100));
        setting.setHighQuality(panel.prefToInt("High Quality", highQualityField.getText(), 0, 100));
    }
    
    /**
     * A non-permanent preset enables Remove only, a permanent preset disables both buttons, and a
     * null selection enables Add only. Any other kind of item leaves the buttons as they were.
     */
    final void updateButtonStates()
    {
        // While the config panel is disabled, the buttons keep whatever state they had.
        if (!configPanel.isEnabled()) {
            return;
        }
        
        Object selectedItem = presetComboBox.getSelectedItem();
        if (selectedItem instanceof ThrottlePreset) {
            if (!(selectedItem instanceof PermanentThrottlePreset)) {
                removePresetButton.setEnabled(true);
                addPresetButton.setEnabled(false);
            }
            else {
                removePresetButton.setEnabled(false);
                addPresetButton.setEnabled(false);
            }
        }
        else if (selectedItem == null) {
            removePresetButton.setEnabled(false);
            addPresetButton.setEnabled(true);
        }
    }

    /**
     * The guard stops re-entry both during applySettings and from the selection change made below,
     * which could otherwise reach the preset listener and loop back here.
     */
    protected final void syncPresetSelection()
    {
        if (updating) {
            return;
        }

        updating = true;
        try {
            ThrottleSetting setting = buildSetting();
            // A matching preset is selected; with no match the selection becomes null, which
            // updateButtonStates treats as custom values and enables Add.
            ThrottlePreset preset   = ThrottleSettingsPanel.findPreset(panel, setting);
            if (preset != null) {
                presetComboBox.setSelectedItem(preset);
            }
            else {
                presetComboBox.setSelectedItem(null);
            }
        }
        catch (SettingsException e) {
            // A field that fails to parse or falls outside its bounds counts as no match, so the
            // selection is cleared the same way.
            presetComboBox.setSelectedItem(null);
        }
        finally {
            updating = false;
        }
    }
}
