/*
 * Maps the recording section onto the generic AbstractOption interface, so the section can be read
 * from or written to either a CharlesConfiguration or a ConfigurationImportExport.CharlesExport.
 * The public overrides take and return plain Configuration. Private static helpers make the actual
 * accessor calls with the concrete RecordingConfiguration type.
 */
package com.xk72.charles.config;

final class RecordingOption extends ConfigurationImportExport.AbstractOption {
	private ConfigurationImportExport importExport;

	RecordingOption(final ConfigurationImportExport importExport, final String title, final Class type) {
		super(title, type);
	}

	/**
	 * The helpers keep the concrete type. The overrides below widen it on return and narrow it, by
	 * cast, on input.
	 */
	private static RecordingConfiguration getRecordingConfiguration(final CharlesConfiguration charlesConfiguration) {
		return charlesConfiguration.getRecordingConfiguration();
	}

	private static void setRecordingConfiguration(CharlesConfiguration mutatedVersion, RecordingConfiguration deserializedValue) {
		mutatedVersion.setRecordingConfiguration(deserializedValue);
	}

	private static RecordingConfiguration getRecordingConfigurationFromExport(final ConfigurationImportExport.CharlesExport charlesExport) {
		return charlesExport.getRecordingConfiguration();
	}

	private static void setRecordingConfigurationOnExport(ConfigurationImportExport.CharlesExport mutatedVersion, RecordingConfiguration deserializedValue) {
		mutatedVersion.setRecordingConfiguration(deserializedValue);
	}

	/**
	 * Any Configuration that is not a RecordingConfiguration fails the cast with
	 * ClassCastException before mutatedVersion changes. A null value goes through.
	 */
	@Override
	public final void set(CharlesConfiguration mutatedVersion, Configuration deserializedValue) {
		setRecordingConfiguration(mutatedVersion, (RecordingConfiguration) deserializedValue);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		return getRecordingConfiguration(charlesConfiguration);
	}

	@Override
	public final void set(ConfigurationImportExport.CharlesExport mutatedVersion, Configuration deserializedValue) {
		setRecordingConfigurationOnExport(mutatedVersion, (RecordingConfiguration) deserializedValue);
	}

	@Override
	public final Configuration get(ConfigurationImportExport.CharlesExport charlesExport) {
		return getRecordingConfigurationFromExport(charlesExport);
	}
}
