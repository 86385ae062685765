package com.xk72.charles.config;

/**
 * What a highlight condition looks at. The display names are shown in the settings.
 */
public enum CategoryConfiguration$ConditionType {
	REQUEST_METHOD("Request Method"),
	REQUEST_HEADER("Request Header"),
	RESPONSE_CODE("Response Code"),
	RESPONSE_HEADER("Response Header"),
	TAG("Tag");

	private final String displayName;

	CategoryConfiguration$ConditionType(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		// toString gives the display name, so name() must be used wherever the constant itself is
		// needed.
		return displayName;
	}
}
