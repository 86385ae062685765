package com.proxy.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.util.FileHandler;

import java.io.File;

/**
 * Adapts a configuration to FileHandler by writing it in the profile export format.
 */
final class ConfigurationFileWriter implements FileHandler {
    private CharlesConfiguration configuration;

    ConfigurationFileWriter(CharlesConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public final void handleFile(File file) {
        ConfigurationImportExport.writeExport(ConfigurationManager.createExport(this.configuration), file);
    }
}
