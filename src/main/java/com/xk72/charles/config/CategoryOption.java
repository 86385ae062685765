/*
 * Reads and writes the category section of a CharlesConfiguration and of a
 * ConfigurationImportExport.CharlesExport behind the untyped get/set contract of AbstractOption.
 * Each public override delegates to one private static helper. The setters cast the Configuration
 * they receive to CategoryConfiguration, and the getters return the section widened to
 * Configuration.
 */
package com.xk72.charles.config;

final class CategoryOption extends ConfigurationImportExport.AbstractOption {
	private ConfigurationImportExport importExport;

	CategoryOption(final ConfigurationImportExport importExport, final String title, final Class type) {
		super(title, type);
	}

	private static CategoryConfiguration getCategoryConfiguration(final CharlesConfiguration charlesConfiguration) {
		return charlesConfiguration.getCategoryConfiguration();
	}

	private static void setCategoryConfiguration(CharlesConfiguration mutatedVersion, CategoryConfiguration deserializedValue) {
		mutatedVersion.setCategoryConfiguration(deserializedValue);
	}

	private static CategoryConfiguration getCategoryConfigurationFromExport(final ConfigurationImportExport.CharlesExport charlesExport) {
		return charlesExport.getCategoryConfiguration();
	}

	private static void setCategoryConfigurationOnExport(ConfigurationImportExport.CharlesExport mutatedVersion, CategoryConfiguration deserializedValue) {
		mutatedVersion.setCategoryConfiguration(deserializedValue);
	}

	/**
	 * A value of another Configuration type fails the cast with ClassCastException, and the setter
	 * is never reached. A null value is passed on unchanged.
	 */
	@Override
	public final void set(CharlesConfiguration mutatedVersion, Configuration deserializedValue) {
		setCategoryConfiguration(mutatedVersion, (CategoryConfiguration) deserializedValue);
	}

	@Override
	public final Configuration get(CharlesConfiguration charlesConfiguration) {
		return getCategoryConfiguration(charlesConfiguration);
	}

	/**
	 * Follows the same cast rule as the CharlesConfiguration setter, but the target is the export
	 * object.
	 */
	@Override
	public final void set(ConfigurationImportExport.CharlesExport mutatedVersion, Configuration deserializedValue) {
		setCategoryConfigurationOnExport(mutatedVersion, (CategoryConfiguration) deserializedValue);
	}

	@Override
	public final Configuration get(ConfigurationImportExport.CharlesExport charlesExport) {
		return getCategoryConfigurationFromExport(charlesExport);
	}
}
