package com.xk72.lib;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Wraps a bundle so that a missing key gives an empty string rather than a
 * MissingResourceException. Callers skip empty text.
 */
public final class ResourceBundleWrapper
    extends ResourceBundle
{
    private final ResourceBundle bundle;

    public ResourceBundleWrapper(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    protected final Object handleGetObject(String key) {
        // containsKey also searches parent bundles, as getObject does.
        if (bundle.containsKey(key)) {
            return bundle.getObject(key);
        }

        return "";
    }

    public final Enumeration<String> getKeys() {
        // Only the wrapped bundle's keys are listed; the empty-string fallback adds none.
        return bundle.getKeys();
    }
}
