package com.xk72.charles.gui.transaction.actions;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;

final class DelayVisibilityListener implements ItemListener {

    private AdvancedRepeatAction action;
    private JLabel requestDelayLabel;
    private JLabel repeatDelayLabel;
    private AdvancedRepeatAction.MySettingsPanel panel;

    DelayVisibilityListener(final AdvancedRepeatAction.MySettingsPanel panel, final AdvancedRepeatAction action, final JLabel requestDelayLabel, final JLabel repeatDelayLabel) {
        this.panel = panel;
        this.requestDelayLabel = requestDelayLabel;
        this.repeatDelayLabel = repeatDelayLabel;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        // Any state change other than SELECTED, including DESELECTED, counts as hidden.
        final boolean visible = event.getStateChange() == ItemEvent.SELECTED;
        requestDelayLabel.setVisible(visible);
        panel.maxRequestDelay.setVisible(visible);
        repeatDelayLabel.setVisible(visible);
        panel.maxRepeatDelay.setVisible(visible);
    }
}
