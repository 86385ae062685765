/*
 * Keeps a dependent component enabled only while the caching panel is enabled and the check box is
 * selected, and recomputes this on each change event.
 */
package com.xk72.charles.gui.settings;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class DependentEnablerListener implements ChangeListener {
    private Component dependent;
    private JCheckBox checkBox;
    private ProtobufSettingsPanel$CachingPanel cachingPanel;

    DependentEnablerListener(com.xk72.charles.gui.settings.ProtobufSettingsPanel$CachingPanel cachingPanel, Component component, JCheckBox jCheckBox) {
        this.cachingPanel = cachingPanel;
        this.dependent = component;
        this.checkBox = jCheckBox;
    }

    @Override
    public final void stateChanged(ChangeEvent changeEvent) {
        // Both conditions are read again on every event, so the result is correct whichever source
        // fired.
        this.dependent.setEnabled(this.cachingPanel.isEnabled() && this.checkBox.isSelected());
    }
}
