/*
 * When called with true, records in the user-interface configuration that the
 * "recording.limit.transactions" warning was given and saves the configuration; false does
 * nothing.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.Enableable;

final class TransactionLimitListener implements Enableable {

    private RecordingSettingsPanel$LimitsPanel limitsPanel;

    TransactionLimitListener(RecordingSettingsPanel$LimitsPanel panel) {
    }

    @Override
    public final void setEnabled(boolean ok) {
        if (ok) {
            final CharlesContext ctx = CharlesContext.getInstance();
            ctx.getConfiguration().getUserInterfaceConfiguration().changeWarned("recording.limit.transactions", true);
            ctx.saveConfig();
        }
    }
}
