package com.xk72.charles.gui.settings;

/**
 * Creates one registry panel and one caching panel per instance. getPanels hands out both and
 * getRegistryPanels only the registry panel, each time in a new array that holds the same panel
 * objects.
 */
public final class ProtobufSettingsPanel {

    private final ProtobufSettingsPanel$RegistryPanel registryPanel = new ProtobufSettingsPanel$RegistryPanel();
    private final ProtobufSettingsPanel$CachingPanel cachingPanel2 = new ProtobufSettingsPanel$CachingPanel();

    public final SettingsPanel[] getPanels() {
        return new SettingsPanel[] {
                registryPanel,
                cachingPanel2
        };
    }

    public final SettingsPanel[] getRegistryPanels() {
        return new SettingsPanel[] {
            registryPanel
        };
    }
}
