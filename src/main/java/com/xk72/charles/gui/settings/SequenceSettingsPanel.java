/*
 * Sequence view options kept in the user interface configuration: auto scroll, whether the filter
 * uses regular expressions, and a maximum row count under sequence.maxTransactions. The values are
 * read once in the constructor and written back in save.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SequenceSettingsPanel extends SettingsPanel {
    private final JCheckBox autoScroll = new JCheckBox("Auto scroll");
    private final JCheckBox filterRegex = new JCheckBox("Filter uses regex");
    private final JTextField maxTransactions = new JTextField(5);

    public SequenceSettingsPanel() {
        super("Sequence");
        this.setLayout(FormUtils.createColumnLayout(300));
        UserInterfaceConfiguration config = ctx.getConfiguration().getUserInterfaceConfiguration();
        this.autoScroll.setSelected(config.isAutoScroll());
        this.filterRegex.setSelected(config.getBooleanProperty("sequence.filterRegex", false));
        int transactions = config.getIntProperty("sequence.maxTransactions", 0);
        // A stored value of 0 or less shows as an empty field, which matches save storing 0 for an
        // empty field.
        this.maxTransactions.setText(transactions > 0 ? ("" + transactions) : "");
        try {
            // If java.util.regex.Pattern cannot be loaded, the regex option is disabled and
            // unticked, so save stores false.
            Class.forName("java.util.regex.Pattern");
        } catch (ClassNotFoundException e) {
            this.filterRegex.setEnabled(false);
            this.filterRegex.setSelected(false);
        }
        JPanel optionsPanel = new JPanel(FormUtils.createDefaultFormLayout());
        optionsPanel.add(this.autoScroll, "span, skip");
        optionsPanel.add(this.filterRegex, "span, skip");
        optionsPanel.add(new JLabel("Max rows:"));
        optionsPanel.add(this.maxTransactions);
        this.add(optionsPanel);
    }

    @Override
    public boolean save() {
        UserInterfaceConfiguration config = ctx.getConfiguration().getUserInterfaceConfiguration();
        config.setAutoScroll(this.autoScroll.isSelected());
        config.setBooleanProperty("sequence.filterRegex", this.filterRegex.isSelected());
        // Example: "250" stores 250 and an empty field stores 0. Text such as "abc" throws
        // NumberFormatException, which is swallowed, so the stored value stays unchanged. Negative
        // numbers are stored as entered.
        if (this.maxTransactions.getText().length() > 0) {
            try {
                config.setIntProperty("sequence.maxTransactions", Integer.parseInt(this.maxTransactions.getText()));
            } catch (NumberFormatException numberFormatException) {}
        } else {
            config.setIntProperty("sequence.maxTransactions", 0);
        }
        return true;
    }
}
