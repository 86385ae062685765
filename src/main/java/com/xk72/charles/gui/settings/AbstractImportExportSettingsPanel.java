package com.xk72.charles.gui.settings;

import com.xk72.charles.config.Configuration;

/**
 * Base for settings panels that edit one configuration section. The panel loads the live section
 * when shown, writes back into it on save, and exports or imports detached copies.
 */
@SuppressWarnings("serial")
public abstract class AbstractImportExportSettingsPanel<T extends Configuration> extends SettingsPanel implements ImportExportPanel<T> {
	
	protected AbstractImportExportSettingsPanel(final String title) {
		super(title);
	}
	
	/** The live configuration section this panel edits. */
	protected abstract T getConfiguration();
	
	/**
	 * Export fills this object, not the live section, so exporting never changes the settings in
	 * use.
	 */
	protected abstract T newConfiguration();
	
	/** Copies the panel's values into the configuration. */
	protected abstract void getPanelConfiguration(T configuration);
	
	/** Shows the configuration's values in the panel. */
	protected abstract void setPanelConfiguration(T configuration);
	
	/** Called after the live configuration has been saved, to apply it. */
	protected abstract void configurationUpdated();
	
	@Override
	protected void init() {
		setPanelConfiguration(getConfiguration());
	}
	
	@Override
	public boolean save() {
		// Values go into the live section first, so configurationUpdated applies what was just
		// stored.
		getPanelConfiguration(getConfiguration());
		configurationUpdated();
		return true;
	}
	
	@Override
	public T getExportConfiguration() {
		final T configuration = newConfiguration();
		getPanelConfiguration(configuration);
		return configuration;
	}
	
	@Override
	public void setImportedConfiguration(final T configuration) {
		// An import only fills the panel. Nothing reaches the live configuration until save.
		setPanelConfiguration(configuration);
	}
	
}
