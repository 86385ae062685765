package com.xk72.charles.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Finds implementations of a service interface listed in META-INF/services by class loaders.
 */
public final class ServiceProviders {

    private ServiceProviders() {
    }

    /**
     * The providers each loader finds, in loader order. A provider class that two loaders both see
     * is created once.
     */
    public static <T> Iterator<T> lookupProviders(Class<T> service, ClassLoader[] classLoaders) {
        List<T> providers = new ArrayList<T>();
        // Classes are compared as Class objects, so same-named classes from different loaders both
        // get created.
        List<Class<?>> seen = new ArrayList<Class<?>>();
        for (ClassLoader classLoader : classLoaders) {
            // Streaming Provider entries lets the type be checked before get() creates an
            // instance.
            for (ServiceLoader.Provider<T> provider : (Iterable<ServiceLoader.Provider<T>>) ServiceLoader.load(service, classLoader).stream()::iterator) {
                if (!seen.contains(provider.type())) {
                    seen.add(provider.type());
                    // A provider that cannot be created throws ServiceConfigurationError out of
                    // this method.
                    providers.add(provider.get());
                }
            }
        }
        // All providers are created before the iterator is returned.
        return providers.iterator();
    }
}
