/*
 * Lazily builds one shared registry of seven import/export options, each moving one configuration
 * section between the live CharlesConfiguration and a CharlesExport. Export runs each chosen
 * option's get on the configuration and its set on the export. Import does the reverse, skips
 * sections the export lacks, then calls init on the configuration once. readExport and writeExport
 * move a CharlesExport to and from a file through ConfigFileIO, logging and returning null or
 * false instead of throwing. Options are found by title or by which sections an export holds, and
 * a fixed subset of six forms a profile.
 */
package com.xk72.charles.config;

import com.xk72.util.ConfigFileIO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies sections of the configuration to and from an export, which is saved as an XML file of its
 * own: for Import/Export Settings and for profiles.
 */
public final class ConfigurationImportExport {

	private static final Logger LOG = Logger.getLogger("com.xk72.charles.config.ConfigurationImportExport");

	/**
	 * Set on the first getInstance call and kept for the life of the class.
	 */
	private static ConfigurationImportExport instance;

	/**
	 * Unmodifiable and in a fixed order, which both listOptions and getOption follow.
	 */
	private final List<ConfigurationImportExport$Option<?>> options;
	/**
	 * Holds the same option objects as options, so an option found by title is the one in a
	 * profile.
	 */
	private final ConfigurationImportExport$Option<?>[] profileSections;

	/**
	 * Each option gets this registry and its title; the title is also the lookup key of getOption,
	 * so renaming one changes what callers find by the old name.
	 */
	private ConfigurationImportExport() {
		ConfigurationImportExport$Option<?> recording = new RecordingOption(this, "Recording", RecordingConfiguration.class);
		ConfigurationImportExport$Option<?> accessControl = new AccessControlOption(this, "Access Control", AccessControlConfiguration.class);
		ConfigurationImportExport$Option<?> externalProxy = new ExternalProxyOption(this, "External Proxies", ExternalProxyConfiguration.class);
		ConfigurationImportExport$Option<?> throttling = new ThrottlingOption(this, "Throttling", ThrottlingConfiguration.class);
		ConfigurationImportExport$Option<?> clientSSLCertificates = new ClientSSLCertificatesOption(this, "Client SSL Certificates", ClientSSLCertificatesConfiguration.class);
		ConfigurationImportExport$Option<?> category = new CategoryOption(this, "Highlight Rules", CategoryConfiguration.class);
		ConfigurationImportExport$Option<?> startup = new StartupOption(this, "Launch", StartupConfiguration.class);
		options = Collections.unmodifiableList(Arrays.asList(recording, accessControl, externalProxy, throttling, clientSSLCertificates, category, startup));
		// a profile holds everything but the launch settings
		profileSections = new ConfigurationImportExport$Option<?>[] { recording, accessControl, externalProxy, throttling, clientSSLCertificates, category };
	}

	/**
	 * Synchronized so that two threads calling at once cannot each build a registry.
	 */
	public static synchronized ConfigurationImportExport getInstance() {
		if (instance == null) {
			instance = new ConfigurationImportExport();
		}
		return instance;
	}

	public List<ConfigurationImportExport$Option<?>> getOptions() {
		return options;
	}

	/**
	 * The sections that make up a profile.
	 */
	public ConfigurationImportExport$Option<?>[] getProfileSections() {
		// Clones so callers cannot reorder or replace entries in the shared array; the option
		// objects inside are the same ones.
		return profileSections.clone();
	}

	/**
	 * The option with the given title, or null.
	 */
	public ConfigurationImportExport$Option<?> getOption(String title) {
		// Linear scan in list order; the first equal title wins, and a null title matches nothing
		// and yields null.
		for (ConfigurationImportExport$Option<?> option : options) {
			if (option.getDisplayName().equals(title)) {
				return option;
			}
		}
		return null;
	}

	/**
	 * The options whose sections the export holds.
	 */
	public List<ConfigurationImportExport$Option<?>> listOptions(CharlesExport export) {
		// A fresh mutable list on each call, in the order of options, possibly empty.
		List<ConfigurationImportExport$Option<?>> result = new ArrayList<>();
		for (ConfigurationImportExport$Option<?> option : options) {
			// A section counts as held only if the option reads a non-null value from the export.
			if (option.get(export) != null) {
				result.add(option);
			}
		}
		return result;
	}

	/**
	 * Reads an export file; null if it cannot be read or holds something else.
	 */
	public CharlesExport readExport(File file) {
		try {
			Object object = ConfigFileIO.read(file);
			// Also false when the file yields null, which then lands in the warning below.
			if (object instanceof CharlesExport) {
				return (CharlesExport) object;
			}
			LOG.warning("Not a settings export: " + file);
		} catch (IOException | RuntimeException e) {
			// Runtime exceptions are caught too, so a malformed file gives the caller null rather
			// than an exception.
			LOG.log(Level.WARNING, "Failed to read settings export " + file + ": " + e, e);
		}
		return null;
	}

	/**
	 * Writes the export to the file; false if that failed.
	 */
	public static boolean writeExport(CharlesExport export, File file) {
		try {
			// Any IOException or RuntimeException from the write is logged and reported as false.
			ConfigFileIO.write(file, export);
			return true;
		} catch (IOException | RuntimeException e) {
			LOG.log(Level.WARNING, "Failed to write settings export " + file + ": " + e, e);
			return false;
		}
	}

	/**
	 * Puts the given sections of the configuration into the export.
	 */
	public static void exportConfiguration(CharlesConfiguration configuration, CharlesExport export, List<ConfigurationImportExport$Option<?>> options) {
		for (ConfigurationImportExport$Option<?> option : options) {
			// Puts whatever the option reads from the configuration into the export, null
			// included; unlike importConfiguration, no section is skipped here.
			option.set(export, option.get(configuration));
		}
	}

	/**
	 * Replaces the given sections of the configuration with those of the export. Sections the
	 * export does not hold are left alone.
	 */
	public static void importConfiguration(CharlesExport export, CharlesConfiguration configuration, List<ConfigurationImportExport$Option<?>> options) {
		for (ConfigurationImportExport$Option<?> option : options) {
			// A null section means the export lacks it, and the live section is then kept.
			Configuration section = option.get(export);
			if (section != null) {
				option.set(configuration, section);
			}
		}
		// Runs once after all sets, and also when no section was set at all.
		configuration.init();
	}

	/**
	 * Base of the options: holds the title and the section's type.
	 */
	abstract static class AbstractOption<T extends Configuration> implements ConfigurationImportExport$Option<T> {

		/**
		 * Both fields are fixed at construction; subclasses supply only the reading and writing of
		 * their section.
		 */
		private final String title;
		private final Class<T> type;

		AbstractOption(String title, Class<T> type) {
			this.title = title;
			this.type = type;
		}

		@Override
		public String getDisplayName() {
			return title;
		}

		@Override
		public Class<T> getType() {
			return type;
		}

		@Override
		public String toString() {
			// Returns the title, so any list or combo box that renders options by toString shows
			// it.
			return title;
		}
	}

	/**
	 * The sections of an export file. A section that was not exported is null.
	 */
	public static class CharlesExport {

		/**
		 * Nine section fields, each null unless set; an export may hold any subset, and
		 * listOptions and importConfiguration rely on null meaning absent.
		 */
		private StartupConfiguration startupConfiguration;
		private UserInterfaceConfiguration userInterfaceConfiguration;
		private RecordingConfiguration recordingConfiguration;
		private AccessControlConfiguration accessControlConfiguration;
		private ExternalProxyConfiguration externalProxyConfiguration;
		private ThrottlingConfiguration throttlingConfiguration;
		private ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration;
		private CategoryConfiguration categoryConfiguration;
		private GistIntegrationConfiguration gistIntegrationConfiguration;

		public StartupConfiguration getStartupConfiguration() {
			return startupConfiguration;
		}

		public void setStartupConfiguration(StartupConfiguration startupConfiguration) {
			this.startupConfiguration = startupConfiguration;
		}

		public UserInterfaceConfiguration getUserInterfaceConfiguration() {
			return userInterfaceConfiguration;
		}

		public void setUserInterfaceConfiguration(UserInterfaceConfiguration userInterfaceConfiguration) {
			this.userInterfaceConfiguration = userInterfaceConfiguration;
		}

		public RecordingConfiguration getRecordingConfiguration() {
			return recordingConfiguration;
		}

		public void setRecordingConfiguration(RecordingConfiguration recordingConfiguration) {
			this.recordingConfiguration = recordingConfiguration;
		}

		public AccessControlConfiguration getAccessControlConfiguration() {
			return accessControlConfiguration;
		}

		public void setAccessControlConfiguration(AccessControlConfiguration accessControlConfiguration) {
			this.accessControlConfiguration = accessControlConfiguration;
		}

		public ExternalProxyConfiguration getExternalProxyConfiguration() {
			return externalProxyConfiguration;
		}

		public void setExternalProxyConfiguration(ExternalProxyConfiguration externalProxyConfiguration) {
			this.externalProxyConfiguration = externalProxyConfiguration;
		}

		public ThrottlingConfiguration getThrottlingConfiguration() {
			return throttlingConfiguration;
		}

		public void setThrottlingConfiguration(ThrottlingConfiguration throttlingConfiguration) {
			this.throttlingConfiguration = throttlingConfiguration;
		}

		public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration() {
			return clientSSLCertificatesConfiguration;
		}

		public void setClientSSLCertificatesConfiguration(ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration) {
			this.clientSSLCertificatesConfiguration = clientSSLCertificatesConfiguration;
		}

		public CategoryConfiguration getCategoryConfiguration() {
			return categoryConfiguration;
		}

		public void setCategoryConfiguration(CategoryConfiguration categoryConfiguration) {
			this.categoryConfiguration = categoryConfiguration;
		}

		public GistIntegrationConfiguration getGistIntegrationConfiguration() {
			return gistIntegrationConfiguration;
		}

		public void setGistIntegrationConfiguration(GistIntegrationConfiguration gistIntegrationConfiguration) {
			this.gistIntegrationConfiguration = gistIntegrationConfiguration;
		}
	}
}
