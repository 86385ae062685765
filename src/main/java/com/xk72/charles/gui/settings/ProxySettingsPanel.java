/*
 * Builds the five settings panels and acts as their shared item and action listener. Any wired
 * event reruns updateForm on the four panels that have one, so dependent checkboxes grey in and
 * out together. getPanels picks which panels to show from platform and browser checks, while every
 * panel is built regardless. applyProxySettings is the static step that reapplies the proxy and
 * refreshes the system and browser integrations.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.ProxyIntegration;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.win32.Win32ProxyManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

public final class ProxySettingsPanel implements ActionListener, ItemListener {

    /**
     * Declared first because the integration panels' updateForm and save read proxiesPanel through
     * their owner. Each panel receives this while later fields are still null, so panel
     * constructors must not touch sibling panels.
     */
    final ProxySettingsPanel$ProxiesPanel proxiesPanel = new ProxySettingsPanel$ProxiesPanel(this);
    private final ProxySettingsPanel$OptionsPanel optionsPanel = new ProxySettingsPanel$OptionsPanel(this);
    final ProxySettingsPanel$WindowsPanel windowsPanel = new ProxySettingsPanel$WindowsPanel(this);
    final ProxySettingsPanel$MacOSXPanel macOSXPanel = new ProxySettingsPanel$MacOSXPanel(this);
    final ProxySettingsPanel$MozillaFirefoxPanel mozillaFirefoxPanel = new ProxySettingsPanel$MozillaFirefoxPanel(this);

    public ProxySettingsPanel() {
        // Runs after all field initialisers, so every sibling panel exists when the updateForm
        // calls read across panels.
        refreshForms();
    }

    public SettingsPanel[] getPanels() {
        List panels = new ArrayList();
        panels.add(proxiesPanel);
        panels.add(optionsPanel);
        if (Win32ProxyManager.isSupported())
            panels.add(windowsPanel);
        if (MacOSManager.isAvailable())
            panels.add(macOSXPanel);
        if (MozillaProxySettings.isInstalled())
            panels.add(mozillaFirefoxPanel);

        return (SettingsPanel[]) panels.toArray(new SettingsPanel[panels.size()]);
    }

    /**
     * The options panel is left out, and platform panels hidden by getPanels are still refreshed.
     */
    private void refreshForms() {
        proxiesPanel.updateForm();
        windowsPanel.updateForm();
        macOSXPanel.updateForm();
        mozillaFirefoxPanel.updateForm();
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        refreshForms();
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        refreshForms();
    }

    /**
     * Returns false without touching any integration when the proxy manager could not apply the
     * proxy configuration; otherwise returns true even if both ports are -1 and nothing is pushed.
     */
    protected static boolean applyProxySettings() {
        boolean changed;
        if (changed = CharlesContext.getInstance().getProxyManager().applyProxyConfiguration()) {
            int httpPort = CharlesContext.getInstance().getProxyManager().httpPort();
            int socksPort = CharlesContext.getInstance().getProxyManager().socksPort();

            // If neither proxy is enabled, don't bother updating the settings.
            if (httpPort != -1 || socksPort != -1) {
                ProxyIntegration.enableWindowsProxy();
                ProxyIntegration.enableMacOSProxy();
                ProxyIntegration.enableFirefoxProxy(false);
            }
        }

        return changed;
    }
}
