package com.xk72.charles.gui.settings;

import com.xk72.charles.config.Configuration;

/**
 * A settings panel whose values can be exported to and imported from an XML file. The type
 * argument names the configuration section the file must hold.
 */
public interface ImportExportPanel<T extends Configuration> {
	
	/**
	 * Returns a new configuration holding the values shown in the panel.
	 */
	T getExportConfiguration();
	
	/**
	 * Shows the given configuration's values in the panel; nothing is saved until OK or Apply.
	 */
	void setImportedConfiguration(T configuration);
	
}
