/*
 * Gives shared import/export code typed access to the external proxy section. Both get and set
 * come in two overloads, one for a CharlesConfiguration and one for a
 * ConfigurationImportExport.CharlesExport. Each override forwards straight to a private static
 * helper that calls the matching accessor, so a value read through one overload can be passed to a
 * set overload for the other object.
 */
package com.xk72.charles.config;

final class ExternalProxyOption extends ConfigurationImportExport.AbstractOption {
	private ConfigurationImportExport importExport;

	ExternalProxyOption(final ConfigurationImportExport importExport, final String title, final Class type) {
		super(title, type);
	}

	private static ExternalProxyConfiguration getExternalProxyConfiguration(final CharlesConfiguration charlesConfiguration) {
		return charlesConfiguration.getExternalProxyConfiguration();
	}

	private static void setExternalProxyConfiguration(CharlesConfiguration mutatedVersion, ExternalProxyConfiguration deserializedValue) {
		mutatedVersion.setExternalProxyConfiguration(deserializedValue);
	}

	private static ExternalProxyConfiguration getExternalProxyConfigurationFromExport(final ConfigurationImportExport.CharlesExport charlesExport) {
		return charlesExport.getExternalProxyConfiguration();
	}

	private static void setExternalProxyConfigurationOnExport(ConfigurationImportExport.CharlesExport mutatedVersion, ExternalProxyConfiguration deserializedValue) {
		mutatedVersion.setExternalProxyConfiguration(deserializedValue);
	}

	/**
	 * The cast to ExternalProxyConfiguration happens first, so a mismatched Configuration raises
	 * ClassCastException without calling the setter. A null value is forwarded as null.
	 */
	@Override
	public final void set(CharlesConfiguration mutatedVersion, Configuration deserializedValue) {
		setExternalProxyConfiguration(mutatedVersion, (ExternalProxyConfiguration) deserializedValue);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		return getExternalProxyConfiguration(charlesConfiguration);
	}

	@Override
	public final void set(ConfigurationImportExport.CharlesExport mutatedVersion, Configuration deserializedValue) {
		setExternalProxyConfigurationOnExport(mutatedVersion, (ExternalProxyConfiguration) deserializedValue);
	}

	/**
	 * Reads the section from the export object rather than from the CharlesConfiguration.
	 */
	@Override
	public final Configuration get(ConfigurationImportExport.CharlesExport charlesExport) {
		return getExternalProxyConfigurationFromExport(charlesExport);
	}
}
