/*
 * Imports settings for the dialog's selected panel from an XML file the user chooses. When the
 * file holds a whole configuration or an export, its content is first narrowed to the section
 * keyed by the panel title. The result is checked against the type the panel gives as its
 * ImportExportPanel type argument, and handed to the panel only on a match.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;
import com.xk72.charles.config.ConfigurationImportExport.CharlesExport;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.transaction.viewers.protobuf.TypeResolver;
import com.xk72.charles.lib.CertificateFileFilter;

import java.awt.event.ActionEvent;
import java.lang.reflect.Type;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/** Import **/
class SettingsImportAction extends AbstractAction {
	
	/**
	 * The selected panel is read from the dialog on each action, so the current tab is always the
	 * one used.
	 */
	final SettingsDialog dialog;
	
	SettingsImportAction(
		final SettingsDialog dialog
	) {
		this.dialog = dialog;
	}
	
	@Override
	public void actionPerformed(final ActionEvent actionEvent) {
		final SettingsPanel panel = dialog.getSelectedPanel();
		// Does nothing for a panel that does not implement ImportExportPanel, or when the chooser
		// is cancelled.
		if (panel instanceof ImportExportPanel) {
			final JFileChooser fileChooser = FileChooserFactory.getFileChooser();
			final CertificateFileFilter certificateFileFilter = new CertificateFileFilter();
			certificateFileFilter.addExtension("xml");
			certificateFileFilter.setDescription(dialog.getTitle() + " XML Files");
			fileChooser.addChoosableFileFilter(certificateFileFilter);
			
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (fileChooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
				Object configData = SettingsDialog.readConfigFile(fileChooser.getSelectedFile());
				// Configuration files and export files both go through the option keyed by the
				// panel title. If no option exists for that title, the whole object is kept and
				// goes to the type check below.
				if (configData instanceof CharlesConfiguration) {
					ConfigurationImportExport$Option importExportOption = ConfigurationImportExport.getInstance().getOption(panel.getTitle());
					if (importExportOption != null) {
						configData = importExportOption.get((CharlesConfiguration)configData);
					}
				} else if (configData instanceof CharlesExport) {
					ConfigurationImportExport$Option importExportOption = ConfigurationImportExport.getInstance().getOption(panel.getTitle());
					if (importExportOption != null) {
						configData = importExportOption.get((CharlesExport)configData);
					}
				}
				// configuration type accepted by the panel, from its ImportExportPanel type argument
				final Type type = TypeResolver.resolveTypeArgument(panel.getClass(), ImportExportPanel.class, 0);
				final Class<?> configType = type instanceof Class ? (Class<?>)type : null;

				// A null from readConfigFile takes the error branch, as does any object of another
				// type. The message names the file and the expected type's simple name.
				if (configData != null && configType.isInstance(configData)) {
					final Configuration configuration = (Configuration)configData;
					applyConfiguration(panel, configuration);
				} else {
					CharlesContext.getInstance().error("Incorrect configuration type", String.format("The file '%s' did not contain configuration of type %s", fileChooser.getSelectedFile(), configType.getSimpleName()));
				}
			}
		}
	}
	
	/**
	 * Hands the configuration to the panel; this action saves nothing itself.
	 */
	private static void applyConfiguration(final SettingsPanel panel, final Configuration configuration) {
		final ImportExportPanel importExportPanel = (ImportExportPanel)panel;
		importExportPanel.setImportedConfiguration(configuration);
	}
	
}
