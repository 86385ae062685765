/*
 * Writes the configuration captured at construction to whatever file it is handed, using
 * ConfigFileIO.write. Any IOException from the write passes straight to the caller.
 */
package com.proxy.charles;

import com.xk72.charles.config.CharlesConfiguration;

import java.io.File;
import java.io.IOException;

final class ConfigurationStreamWriter implements com.xk72.util.FileHandler
{
    private CharlesConfiguration configuration;

    ConfigurationStreamWriter(CharlesConfiguration configuration)
    {
        this.configuration = configuration;
    }

    @Override
    public final void handleFile(File file) throws IOException
    {
        com.xk72.util.ConfigFileIO.write(file, this.configuration);
    }
}
