/*
 * Bridges the client SSL certificates section between a CharlesConfiguration and a
 * ConfigurationImportExport.CharlesExport for shared import/export code that works only with the
 * base Configuration type. A call goes from a public override to a private static helper, then to
 * the matching getter or setter on the target object. The setters narrow their argument to
 * ClientSSLCertificatesConfiguration before storing it.
 */
package com.xk72.charles.config;

final class ClientSSLCertificatesOption extends ConfigurationImportExport.AbstractOption {
	private ConfigurationImportExport importExport;

	ClientSSLCertificatesOption(final ConfigurationImportExport importExport, final String title, final Class type) {
		super(title, type);
	}

	private static ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration(final CharlesConfiguration charlesConfiguration) {
		return charlesConfiguration.getClientSSLCertificatesConfiguration();
	}

	private static void setClientSSLCertificatesConfiguration(CharlesConfiguration mutatedVersion, ClientSSLCertificatesConfiguration deserializedValue) {
		mutatedVersion.setClientSSLCertificatesConfiguration(deserializedValue);
	}

	private static ClientSSLCertificatesConfiguration getClientSSLCertificatesConfigurationFromExport(final ConfigurationImportExport.CharlesExport charlesExport) {
		return charlesExport.getClientSSLCertificatesConfiguration();
	}

	private static void setClientSSLCertificatesConfigurationOnExport(ConfigurationImportExport.CharlesExport mutatedVersion, ClientSSLCertificatesConfiguration deserializedValue) {
		mutatedVersion.setClientSSLCertificatesConfiguration(deserializedValue);
	}

	/**
	 * Throws ClassCastException for any Configuration that is not a
	 * ClientSSLCertificatesConfiguration, leaving mutatedVersion unchanged. A null value passes
	 * through the cast.
	 */
	@Override
	public final void set(CharlesConfiguration mutatedVersion, Configuration deserializedValue) {
		setClientSSLCertificatesConfiguration(mutatedVersion, (ClientSSLCertificatesConfiguration) deserializedValue);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		return getClientSSLCertificatesConfiguration(charlesConfiguration);
	}

	/**
	 * Export-side counterpart: storing into the export object follows the same cast rule.
	 */
	@Override
	public final void set(ConfigurationImportExport.CharlesExport mutatedVersion, Configuration deserializedValue) {
		setClientSSLCertificatesConfigurationOnExport(mutatedVersion, (ClientSSLCertificatesConfiguration) deserializedValue);
	}

	/**
	 * Returns whatever the export object holds for this section, typed as Configuration for the
	 * caller.
	 */
	@Override
	public final Configuration get(ConfigurationImportExport.CharlesExport charlesExport) {
		return getClientSSLCertificatesConfigurationFromExport(charlesExport);
	}
}
