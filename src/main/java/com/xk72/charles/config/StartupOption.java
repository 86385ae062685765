/*
 * Lets shared import/export code move the startup section between a CharlesConfiguration and a
 * ConfigurationImportExport.CharlesExport using only the base Configuration type. Each of the four
 * overrides hands its arguments to one private static helper. The two setters cast their value to
 * StartupConfiguration on the way in.
 */
package com.xk72.charles.config;

final class StartupOption extends ConfigurationImportExport.AbstractOption {
	private ConfigurationImportExport importExport;

	StartupOption(final ConfigurationImportExport importExport, final String title, final Class type) {
		super(title, type);
	}

	private static StartupConfiguration getStartupConfiguration(final CharlesConfiguration charlesConfiguration) {
		return charlesConfiguration.getStartupConfiguration();
	}

	private static void setStartupConfiguration(CharlesConfiguration mutatedVersion, StartupConfiguration deserializedValue) {
		mutatedVersion.setStartupConfiguration(deserializedValue);
	}

	private static StartupConfiguration getStartupConfigurationFromExport(final ConfigurationImportExport.CharlesExport charlesExport) {
		return charlesExport.getStartupConfiguration();
	}

	private static void setStartupConfigurationOnExport(ConfigurationImportExport.CharlesExport mutatedVersion, StartupConfiguration deserializedValue) {
		mutatedVersion.setStartupConfiguration(deserializedValue);
	}

	/**
	 * A value of the wrong Configuration subtype ends in ClassCastException, and mutatedVersion is
	 * not changed. Null is accepted by the cast and passed to the setter as null.
	 */
	@Override
	public final void set(CharlesConfiguration mutatedVersion, Configuration deserializedValue) {
		setStartupConfiguration(mutatedVersion, (StartupConfiguration) deserializedValue);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		return getStartupConfiguration(charlesConfiguration);
	}

	@Override
	public final void set(ConfigurationImportExport.CharlesExport mutatedVersion, Configuration deserializedValue) {
		setStartupConfigurationOnExport(mutatedVersion, (StartupConfiguration) deserializedValue);
	}

	/**
	 * Counterpart of the CharlesConfiguration getter that reads the export object instead.
	 */
	@Override
	public final Configuration get(ConfigurationImportExport.CharlesExport charlesExport) {
		return getStartupConfigurationFromExport(charlesExport);
	}
}
