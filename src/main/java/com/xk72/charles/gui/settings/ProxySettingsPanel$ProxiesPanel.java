/*
 * Shows the HTTP and SOCKS proxy settings as a form, checks the typed ports in preSave and writes
 * every value back in save. The constructor fills the fields from the context's proxy
 * configuration and lays them out. It then registers the owning panel as item listener on the
 * three checkboxes that decide which fields are usable. updateForm enables or disables controls
 * from those boxes. The two static helpers let other code point an integration panel at the active
 * proxy or refill this form from a given configuration.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The HTTP and SOCKS proxy ports and options. The new values are bound by the Options panel, which
 * saves after this one and applies the proxy settings.
 */
class ProxySettingsPanel$ProxiesPanel extends SettingsPanel {

    /**
     * Holds the fixed HTTP port as text; it is only read while the dynamic HTTP port box is
     * unticked.
     */
    private final JTextField httpPort = new JTextField(6);

    private final JCheckBox dynamicHTTPPort = new JCheckBox("Use a dynamic HTTP port");

    private final JCheckBox transparentProxy = new JCheckBox("Enable transparent HTTP proxying");

    private final JCheckBox supportsH2 = new JCheckBox("Enable HTTP/2");

    /**
     * Package-visible; resetProxy reads it to choose the proxy an integration panel should use.
     */
    final JCheckBox enableSOCKSProxy = new JCheckBox("Enable SOCKS proxy");

    private final JTextField socksPort = new JTextField(6);

    private final JCheckBox dynamicSOCKSPort = new JCheckBox("Use a dynamic SOCKS port");

    private final JCheckBox enableSOCKSTransparentHTTPProxying = new JCheckBox("Enable HTTP proxying over SOCKS");

    final ProxySettingsPanel outer;

    public ProxySettingsPanel$ProxiesPanel(ProxySettingsPanel pProxySettingsPanel) {
        super("Proxies");
        outer = pProxySettingsPanel;

        // Values are loaded before the listeners are attached; the owner builds its other panels
        // after this one, so a refresh must not run yet.
        loadConfiguration(ctx.getConfiguration().getProxyConfiguration());

        add(FormUtils.createBoldLabel("HTTP Proxy"));
        add(new JLabel("Port:"), "gap i, split 2");
        add(httpPort);
        add(dynamicHTTPPort, "gap i");
        add(transparentProxy, "gap i");
        add(supportsH2, "gap i");

        add(FormUtils.createBoldLabel("SOCKS Proxy"), "gapy u");
        add(enableSOCKSProxy, "gap i");
        add(new JLabel("Port:"), "gap i, split 2");
        add(socksPort);
        add(dynamicSOCKSPort, "gap i");
        add(enableSOCKSTransparentHTTPProxying, "gap i");

        final JButton reset = new JButton("Restore Defaults");
        reset.addActionListener(new ProxyResetListener(this, pProxySettingsPanel));
        add(reset, "gapy u");

        // These three boxes change which controls updateForm enables, so the owner is told of each
        // change.
        dynamicHTTPPort.addItemListener(pProxySettingsPanel);
        dynamicSOCKSPort.addItemListener(pProxySettingsPanel);
        enableSOCKSProxy.addItemListener(pProxySettingsPanel);
    }

    private void loadConfiguration(ProxyConfiguration config) {
        httpPort.setText(String.valueOf(config.getPort()));
        dynamicHTTPPort.setSelected(config.isDynamicHTTPPort());
        transparentProxy.setSelected(config.isTransparentProxy());
        supportsH2.setSelected(config.isSupportsH2());
        enableSOCKSProxy.setSelected(config.isEnableSOCKSProxy());
        socksPort.setText(String.valueOf(config.getSOCKSPort()));
        dynamicSOCKSPort.setSelected(config.isDynamicSOCKSPort());
        enableSOCKSTransparentHTTPProxying.setSelected(config.isEnableSOCKSTransparentHTTPProxying());
    }

    /**
     * A port is only checked when it is used: a dynamic port, or a disabled SOCKS proxy, skips it.
     */
    @Override
    public boolean preSave() throws SettingsException {
        // 1 to 65535 is the range of TCP ports; with a dynamic HTTP port the text is not checked,
        // so a field reading abc still passes.
        if (!dynamicHTTPPort.isSelected()) {
            prefToInt("HTTP Port", httpPort.getText(), 1, 65535);
        }
        // The SOCKS port counts only while SOCKS is on and fixed; with SOCKS off, any text in its
        // field is ignored.
        if (enableSOCKSProxy.isSelected() && !dynamicSOCKSPort.isSelected()) {
            prefToInt("SOCKS Port", socksPort.getText(), 1, 65535);
        }
        return super.preSave();
    }

    @Override
    public boolean save() {
        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();
        // The dynamic flag is always stored, but the port only when fixed, so ticking dynamic
        // keeps the last saved port; save parses only the ports that preSave checked under the
        // same conditions.
        config.setDynamicHTTPPort(dynamicHTTPPort.isSelected());
        if (!dynamicHTTPPort.isSelected()) {
            config.setPort(prefToIntSafe(httpPort.getText()));
        }
        config.setTransparentProxy(transparentProxy.isSelected());
        config.setSupportsH2(supportsH2.isSelected());
        config.setEnableSOCKSProxy(enableSOCKSProxy.isSelected());
        // Stored even while SOCKS is off, so the choice comes back when SOCKS is enabled again;
        // the SOCKS port likewise keeps its saved value while SOCKS is off.
        config.setDynamicSOCKSPort(dynamicSOCKSPort.isSelected());
        if (enableSOCKSProxy.isSelected() && !dynamicSOCKSPort.isSelected()) {
            config.setSOCKSPort(prefToIntSafe(socksPort.getText()));
        }
        config.setEnableSOCKSTransparentHTTPProxying(enableSOCKSTransparentHTTPProxying.isSelected());
        return true;
    }

    public void updateForm() {
        // With SOCKS unticked, the SOCKS port, dynamic SOCKS and HTTP-over-SOCKS controls are all
        // disabled whatever their own state; with SOCKS and dynamic SOCKS both ticked, only the
        // port field is disabled.
        httpPort.setEnabled(!dynamicHTTPPort.isSelected());
        boolean socks = enableSOCKSProxy.isSelected();
        socksPort.setEnabled(socks && !dynamicSOCKSPort.isSelected());
        dynamicSOCKSPort.setEnabled(socks);
        enableSOCKSTransparentHTTPProxying.setEnabled(socks);
    }

    /**
     * Points an integration panel at the proxy in use: SOCKS while the SOCKS proxy is enabled,
     * otherwise HTTP.
     */
    static void resetProxy(ProxySettingsPanel$ProxiesPanel panel, ProxySettingsPanel$AbstractIntegrationPanel integrationPanel) {
        boolean socks = panel.enableSOCKSProxy.isSelected();
        integrationPanel.useSOCKSProxy.setSelected(socks);
        integrationPanel.useHTTPProxy.setSelected(!socks);
        integrationPanel.updateForm();
    }

    /**
     * Lets other code in the package refill a panel's fields from any ProxyConfiguration, since
     * the private instance method can only be called from within this class.
     */
    static void loadConfiguration(ProxySettingsPanel$ProxiesPanel panel, ProxyConfiguration config) {
        panel.loadConfiguration(config);
    }
}
