/*
 * Settings page for recording limits: a size limit in megabytes, an optional cap on recorded
 * requests, and an optional cap on WebSocket messages. Each cap has a checkbox, and its number
 * field is read only when that box is ticked. setPanelConfiguration loads the values and remembers
 * which caps were already on. preSave validates the text and shows a warning when a cap is newly
 * switched on and its key has not already been warned about. getPanelConfiguration stores an
 * unticked cap as 0 for requests and -1 for messages.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class RecordingSettingsPanel$LimitsPanel extends RecordingSettingsPanel$AbstractRecordingSettingsPanel {
    private static final String TRANSACTIONS_LIMIT_KEY = "recording.limit.transactions";
    private static final String MESSAGES_LIMIT_KEY = "recording.limit.messages";
    final JCheckBox cbLimit;
    /**
     * True when the loaded configuration already had a request cap; preSave skips the warning for
     * a cap that was on before editing.
     */
    private boolean initialLimit;
    final JCheckBox cbLimitMessages;
    private boolean initialLimitMessages;
    private final JTextField fLimit;
    final JTextField fMaxTransactions;
    final JTextField fMaxMessages;

    public RecordingSettingsPanel$LimitsPanel(RecordingSettingsPanel recorder) {
        super(recorder, CharlesContext.getInstance().getBundle().getString("settings.recording.limits.name"));
        this.cbLimit = new JCheckBox("Limit recording history");
        this.initialLimit = false;
        this.cbLimitMessages = new JCheckBox("Limit WebSocket transaction history");
        this.initialLimitMessages = false;
        this.fLimit = new JTextField(4);
        this.fMaxTransactions = new JTextField(4);
        this.fMaxMessages = new JTextField(4);
        this.setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.limits.help"));
        this.cbLimit.addItemListener(new MaxTransactionsToggleListener(this, recorder));
        // Both boxes are still unticked here, so both fields start disabled; later changes go
        // through the item listeners registered just above.
        this.fMaxTransactions.setEnabled(this.cbLimit.isSelected());
        this.cbLimitMessages.addItemListener(new MaxMessagesToggleListener(this, recorder));
        this.fMaxMessages.setEnabled(this.cbLimitMessages.isSelected());
        JPanel formPanel = new JPanel(new MigLayout("wrap,fill,ins 0", "[label][fill,grow]"));
        formPanel.add(new JLabel("Recording size limit (MB):"));
        formPanel.add(this.fLimit);
        formPanel.add(this.cbLimit, "span,align left");
        formPanel.add(new EnableAwareJLabel("Max requests:", this.fMaxTransactions));
        formPanel.add(this.fMaxTransactions);
        formPanel.add(this.cbLimitMessages, "span,align left");
        formPanel.add(new EnableAwareJLabel("Max messages:", this.fMaxMessages));
        formPanel.add(this.fMaxMessages);
        this.add(formPanel, "pushy 0");
    }

    @Override
    public boolean preSave() throws SettingsException {
        if (this.cbLimit.isSelected()) {
            // An empty field is rejected up front with the same message as a zero value.
            if (this.fMaxTransactions.getText().length() <= 0) {
                throw new SettingsException("Max Requests", "Value must be greater than 0.");
            }
            int val = this.prefToInt("Max Requests", this.fMaxTransactions.getText());
            // Requests need at least 1, because 0 is how getPanelConfiguration stores "no request
            // cap".
            if (val <= 0) {
                throw new SettingsException("Max Requests", "Value must be greater than 0.");
            }
            // The warning appears only if the cap was off when the panel was loaded and
            // recording.limit.transactions is not yet marked as warned; preSave still returns true
            // afterwards.
            if (!this.initialLimit && !CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned("recording.limit.transactions")) {
                ExtendedJOptionPane.showAlert(this, "A recording limit means that old requests will automatically be cleared from the session when the limit is reached. Please ensure that the limit is set high enough so that you do not unexpectedly lose data.", "Recording Limits", 1, new TransactionLimitListener(this));
            }
        }
        // The size limit is parsed here without a range check, and its value is not kept;
        // getPanelConfiguration reads the field again through prefToIntSafe.
        this.prefToInt("Recording Size Limit", this.fLimit.getText());
        if (this.cbLimitMessages.isSelected()) {
            if (this.fMaxMessages.getText().length() <= 0) {
                throw new SettingsException("Max WebSocket Messages", "Value must be greater than or equal to 0.");
            }
            int val = this.prefToInt("Max WebSocket Messages", this.fMaxMessages.getText());
            // Unlike requests, 0 is accepted for messages, because an unticked box is stored as -1
            // rather than 0.
            if (val < 0) {
                throw new SettingsException("Max WebSocket Messages", "Value must be greater than or equal to 0.");
            }
            if (!this.initialLimitMessages && !CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned("recording.limit.messages")) {
                ExtendedJOptionPane.showAlert(this, "A WebSocket transaction limit means that old WebSocket messages will automatically be cleared from the transaction when the limit is reached. Please ensure that the limit is set high enough so that you do not unexpectedly lose data.", "Recording Limits", 1, new MessageLimitListener(this));
            }
        }
        return true;
    }

    @Override
    protected void getPanelConfiguration(RecordingConfiguration config) {
        config.setLimit(this.prefToIntSafe(this.fLimit.getText()));
        // A ticked box with an empty field stores the same value as an unticked box. Example:
        // ticked with 500 gives 500; unticked, or ticked but empty, gives 0.
        if (this.cbLimit.isSelected() && this.fMaxTransactions.getText().length() > 0) {
            config.setMaxTransactions(this.prefToIntSafe(this.fMaxTransactions.getText()));
        } else {
            config.setMaxTransactions(0);
        }
        // Example: ticked with 0 gives 0, which setPanelConfiguration reads back as a ticked box;
        // unticked, or ticked but empty, gives -1.
        if (this.cbLimitMessages.isSelected() && this.fMaxMessages.getText().length() > 0) {
            config.setMaxWebSocketMessages(this.prefToIntSafe(this.fMaxMessages.getText()));
        } else {
            config.setMaxWebSocketMessages(-1);
        }
    }

    @Override
    protected void setPanelConfiguration(RecordingConfiguration config) {
        // Reverses getPanelConfiguration: any message value of 0 or more ticks the box, while
        // requests need more than 0. The initial flags are set in the same statements that tick
        // the boxes, before the field text is chosen from them. setSelected notifies the item
        // listeners whenever the state changes.
        this.cbLimitMessages.setSelected(this.initialLimitMessages = config.getMaxWebSocketMessages() >= 0);
        this.fMaxMessages.setText(this.initialLimitMessages ? String.valueOf(config.getMaxWebSocketMessages()) : "");
        this.fLimit.setText(String.valueOf(config.getLimit()));
        this.cbLimit.setSelected(this.initialLimit = config.getMaxTransactions() > 0);
        this.fMaxTransactions.setText(this.initialLimit ? String.valueOf(config.getMaxTransactions()) : "");
    }
}
