/*
 * When setEnabled(true) is called, marks the key recording.limit.messages as warned in the user
 * interface configuration and saves the configuration. A call with false does nothing.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.Enableable;

final class MessageLimitListener implements Enableable {
	private RecordingSettingsPanel$LimitsPanel limitsPanel;

	MessageLimitListener(RecordingSettingsPanel$LimitsPanel limitsPanel) {
	}

	@Override
	public final void setEnabled(boolean enabled) {
		if (enabled) {
			CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().changeWarned("recording.limit.messages", true);
			CharlesContext.getInstance().saveConfig();
		}
	}
}
