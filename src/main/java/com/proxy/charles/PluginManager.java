/*
 * Loads CharlesToolProvider services from files accepted by PluginFileFilter in a plugins folder
 * relative to the working directory, through one class loader that is built on first use and then
 * kept.
 */
package com.proxy.charles;

import com.xk72.charles.lib.ServiceProviders;
import com.xk72.charles.tools.CharlesToolProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PluginManager {
    private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.PluginManager");
    private static final String PLUGINS_DIR = "plugins";
    private static ClassLoader pluginLoader;

    /**
     * An empty list, not null, comes back when there is no plugin loader; otherwise the provider
     * iterator is drained into a new list.
     */
    public static List<CharlesToolProvider> loadToolProviders() {
        ClassLoader classLoader;
        if ((classLoader = PluginManager.getPluginClassLoader()) == null) {
            return Collections.emptyList();
        }
        Iterator<CharlesToolProvider> toolProviders = ServiceProviders.lookupProviders(CharlesToolProvider.class, new ClassLoader[]{classLoader});
        ArrayList<CharlesToolProvider> providerList = new ArrayList<CharlesToolProvider>();
        while (toolProviders.hasNext()) {
            providerList.add(toolProviders.next());
        }
        return providerList;
    }

    private static ClassLoader getPluginClassLoader() {
        File pluginsDir;
        // Builds the loader only when none is cached and the folder exists; without the folder
        // null is returned and the folder is checked again on the next call.
        if (!(pluginLoader != null || !(pluginsDir = new File(PLUGINS_DIR)).exists())) {
            File[] pluginFiles = pluginsDir.listFiles(new PluginFileFilter());
            URL[] urls = new URL[pluginFiles.length];
            for (int i = 0; i < pluginFiles.length; ++i) {
                try {
                    urls[i] = pluginFiles[i].toURI().toURL();
                }
                catch (MalformedURLException e) {
                    LOGGER.log(Level.WARNING, e.toString(), e);
                }
            }
            pluginLoader = new URLClassLoader(urls);
        }
        return pluginLoader;
    }
}
