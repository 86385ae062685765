/*
 * Base for the per-platform proxy integration panels. It maps a master enable checkbox, HTTP and
 * SOCKS choices and a launch option to and from an integration configuration. Subclasses build it,
 * call init once, and later call save(config) from their own save. The owner's refreshForms calls
 * updateForm, which greys out choices based on the SOCKS checkbox on the owner's proxies panel.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration$IntegrationConfiguration;

import javax.swing.JCheckBox;

abstract class ProxySettingsPanel$AbstractIntegrationPanel extends SettingsPanel {

    protected JCheckBox proxyEnabled;

    protected JCheckBox useHTTPProxy;

    protected JCheckBox useSOCKSProxy;

    protected JCheckBox enableProxyAtStartup;

    final ProxySettingsPanel owner;

    public ProxySettingsPanel$AbstractIntegrationPanel(ProxySettingsPanel pProxySettingsPanel, String title) {
        super(title);
        owner = pProxySettingsPanel;

        proxyEnabled = new JCheckBox("Enable " + title + " proxy");

        useHTTPProxy = new JCheckBox("Use HTTP proxy");

        useSOCKSProxy = new JCheckBox("Use SOCKS proxy");

        enableProxyAtStartup = new JCheckBox("Enable " + title + " proxy on launch");
    }

    /**
     * Call this only once. A second call would register the owner as a listener again and add the
     * checkboxes twice. The two protocol boxes are indented under the master box.
     */
    protected void init(ProxyConfiguration$IntegrationConfiguration config, boolean enabled) {
        configure(config, enabled);

        proxyEnabled.addItemListener(owner);
        add(proxyEnabled);
        add(useHTTPProxy, "gap i");
        add(useSOCKSProxy, "gap i");
        add(enableProxyAtStartup);
    }

    protected void configure(ProxyConfiguration$IntegrationConfiguration config, boolean enabled) {
        proxyEnabled.setSelected(enabled);
        useHTTPProxy.setSelected(config.isUseHTTP());
        useSOCKSProxy.setSelected(config.isUseSOCKS());
        enableProxyAtStartup.setSelected(config.isEnableAtStartup());
    }

    /**
     * Writes the checkboxes into config but returns the master box instead of storing it, so the
     * subclass decides whether to turn the integration on or off. If SOCKS is ticked while the
     * proxies panel has SOCKS off, HTTP is forced. For example, HTTP unticked and SOCKS ticked
     * gives useSOCKS false and useHTTP true.
     */
    protected boolean save(ProxyConfiguration$IntegrationConfiguration config) {
        config.setUseHTTP(useHTTPProxy.isSelected());
        config.setUseSOCKS(useSOCKSProxy.isSelected());

        boolean socksEnabled = owner.proxiesPanel.enableSOCKSProxy.isSelected();

        if (!socksEnabled && config.isUseSOCKS()) {
            config.setUseSOCKS(false);
            config.setUseHTTP(true);
        }

        config.setEnableAtStartup(enableProxyAtStartup.isSelected());
        return proxyEnabled.isSelected();
    }


    /**
     * SOCKS stays usable only while both the master box and the proxies panel's SOCKS box are
     * ticked. The launch box is never greyed here.
     */
    public void updateForm() {
        useHTTPProxy.setEnabled(proxyEnabled.isSelected());
        useSOCKSProxy.setEnabled(proxyEnabled.isSelected() && owner.proxiesPanel.enableSOCKSProxy.isSelected());
    }
}
