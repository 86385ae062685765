package com.xk72.charles.config;

/**
 * One section of the configuration that can be imported and exported: it reads and writes that
 * section on a live configuration and on an export alike.
 */
public interface ConfigurationImportExport$Option<T extends Configuration> {

	/**
	 * The title shown in the import and export lists; also the title of the section's settings
	 * panel.
	 */
	String getDisplayName();

	Class<T> getType();

	Configuration get(CharlesConfiguration configuration);

	void set(CharlesConfiguration configuration, Configuration value);

	/**
	 * Null when the export does not hold this section; listOptions and importConfiguration rely on
	 * that to skip it.
	 */
	Configuration get(ConfigurationImportExport.CharlesExport export);

	void set(ConfigurationImportExport.CharlesExport export, Configuration value);
}
