package com.xk72.charles.gui.settings;

/**
 * A value entered in a settings panel is not valid. The field, when given, names the setting and
 * is shown before the message.
 */
@SuppressWarnings("serial")
public class SettingsException extends Exception {
	
	/**
	 * May be null; the message is then shown alone, without the "field: " prefix.
	 */
	private final String field;
	
	public SettingsException(final String message) {
		this(null, message);
	}
	
	public SettingsException(final String field, final String message) {
		super(message);
		this.field = field;
	}
	
	public String getField() {
		return field;
	}
	
}
