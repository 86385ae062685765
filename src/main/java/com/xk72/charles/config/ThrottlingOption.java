/*
 * Connects the throttling section of a CharlesConfiguration and of a
 * ConfigurationImportExport.CharlesExport to the untyped get/set methods of AbstractOption. The
 * overrides delegate to private static helpers that call the concrete accessors. As a result, only
 * the setters' cast to ThrottlingConfiguration stands between the caller's Configuration value and
 * the target object.
 */
package com.xk72.charles.config;

final class ThrottlingOption extends ConfigurationImportExport.AbstractOption {
	private ConfigurationImportExport importExport;

	ThrottlingOption(final ConfigurationImportExport importExport, final String title, final Class type) {
		super(title, type);
	}

	private static ThrottlingConfiguration getThrottlingConfiguration(final CharlesConfiguration charlesConfiguration) {
		return charlesConfiguration.getThrottlingConfiguration();
	}

	private static void setThrottlingConfiguration(CharlesConfiguration mutatedVersion, ThrottlingConfiguration deserializedValue) {
		mutatedVersion.setThrottlingConfiguration(deserializedValue);
	}

	private static ThrottlingConfiguration getThrottlingConfigurationFromExport(final ConfigurationImportExport.CharlesExport charlesExport) {
		return charlesExport.getThrottlingConfiguration();
	}

	private static void setThrottlingConfigurationOnExport(ConfigurationImportExport.CharlesExport mutatedVersion, ThrottlingConfiguration deserializedValue) {
		mutatedVersion.setThrottlingConfiguration(deserializedValue);
	}

	/**
	 * The cast runs before the setter, so a Configuration of another subtype throws
	 * ClassCastException and mutatedVersion stays as it was. A null value is handed on.
	 */
	@Override
	public final void set(CharlesConfiguration mutatedVersion, Configuration deserializedValue) {
		setThrottlingConfiguration(mutatedVersion, (ThrottlingConfiguration) deserializedValue);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		return getThrottlingConfiguration(charlesConfiguration);
	}

	@Override
	public final void set(ConfigurationImportExport.CharlesExport mutatedVersion, Configuration deserializedValue) {
		setThrottlingConfigurationOnExport(mutatedVersion, (ThrottlingConfiguration) deserializedValue);
	}

	/**
	 * Reads from the export object, while the other get overload reads the CharlesConfiguration.
	 */
	@Override
	public final Configuration get(ConfigurationImportExport.CharlesExport charlesExport) {
		return getThrottlingConfigurationFromExport(charlesExport);
	}
}
