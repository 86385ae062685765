/*
 * Moves the access control section between a CharlesConfiguration and a
 * ConfigurationImportExport.CharlesExport, so shared import/export code can read and write that
 * section through the generic AbstractOption get/set methods without knowing its concrete type.
 * Each public override forwards to a private static helper, and each setter first narrows the
 * incoming Configuration to AccessControlConfiguration.
 */
package com.xk72.charles.config;

final class AccessControlOption extends ConfigurationImportExport.AbstractOption {
	private ConfigurationImportExport importExport;

	AccessControlOption(final ConfigurationImportExport importExport, final String title, final Class type) {
		super(title, type);
	}

	private static AccessControlConfiguration getAccessControlConfiguration(final CharlesConfiguration charlesConfiguration) {
		return charlesConfiguration.getAccessControlConfiguration();
	}

	private static void setAccessControlConfiguration(CharlesConfiguration mutatedVersion, AccessControlConfiguration deserializedValue) {
		mutatedVersion.setAccessControlConfiguration(deserializedValue);
	}

	private static AccessControlConfiguration getAccessControlConfigurationFromExport(final ConfigurationImportExport.CharlesExport charlesExport) {
		return charlesExport.getAccessControlConfiguration();
	}

	private static void setAccessControlConfigurationOnExport(ConfigurationImportExport.CharlesExport mutatedVersion, AccessControlConfiguration deserializedValue) {
		mutatedVersion.setAccessControlConfiguration(deserializedValue);
	}

	/**
	 * The cast runs before the setter is called, so a value of another Configuration subtype
	 * throws ClassCastException and the configuration is never touched. A null value passes the
	 * cast and is handed on as null.
	 */
	@Override
	public final void set(CharlesConfiguration mutatedVersion, Configuration deserializedValue) {
		setAccessControlConfiguration(mutatedVersion, (AccessControlConfiguration) deserializedValue);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		return getAccessControlConfiguration(charlesConfiguration);
	}

	@Override
	public final void set(ConfigurationImportExport.CharlesExport mutatedVersion, Configuration deserializedValue) {
		setAccessControlConfigurationOnExport(mutatedVersion, (AccessControlConfiguration) deserializedValue);
	}

	/**
	 * Mirrors the CharlesConfiguration getter but reads from the export object, so the same option
	 * can copy its section in either direction.
	 */
	@Override
	public final Configuration get(ConfigurationImportExport.CharlesExport charlesExport) {
		return getAccessControlConfigurationFromExport(charlesExport);
	}
}
