/*
 * Settings page for SSL proxying: an on/off switch plus include and exclude tables of location
 * patterns, seeded from the proxy configuration. Both tables and their container are registered
 * with the ToolModePanel. save writes the switch and both tables back, then applies the proxy
 * configuration.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.ToolModePanel;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class SSLProxyingPanel extends SettingsPanel {
    private final ToolModePanel modePanel;
    private final LocationsTableHelper locations;
    private final LocationsTableHelper exclude;

    public SSLProxyingPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.proxy.ssl.name"));
        this.setHelp(this.ctx.getBundle().getString("settings.proxy.ssl.help"));
        ProxyConfiguration config = this.ctx.getConfiguration().getProxyConfiguration();
        this.modePanel = new ToolModePanel("SSL Proxying", 1);
        this.locations = new LocationsTableHelper(config.getSSLLocations().getLocationPatterns(), false, false);
        this.exclude = new LocationsTableHelper(config.getSSLExcludeLocations().getLocationPatterns(), false, false);
        // With two columns and wrap, the Include and Exclude labels take the first row, and the
        // row constraints make the second row fill and grow.
        JPanel locs = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[][]", "[][fill,grow]"));
        locs.add(new JLabel("Include"));
        locs.add(new JLabel("Exclude"));
        this.locations.addTo(locs);
        this.exclude.addTo(locs);
        this.modePanel.addTable(this.locations);
        this.modePanel.addTable(this.exclude);
        this.modePanel.addPanel(locs, false);
        // Sets the switch from isDecryptSSL only after the tables and their container have been
        // registered with the mode panel.
        this.configure(config);
        this.add(FormUtils.createBlurb(this.ctx.getBundle().getString("settings.proxy.ssl.blurb")));
        this.add(this.modePanel.getPanel());
        this.add(locs, "grow, push");
    }

    void configure(ProxyConfiguration config) {
        this.modePanel.setToolEnabled(config.isDecryptSSL());
    }

    public void updateForm() {
    }

    @Override
    public boolean save() {
        ProxyConfiguration config = this.ctx.getConfiguration().getProxyConfiguration();
        config.setDecryptSSL(this.modePanel.isToolEnabled());
        config.setSSLLocations(new LocationPatternConfiguration(this.locations.getModel().getRows()));
        config.setSSLExcludeLocations(new LocationPatternConfiguration(this.exclude.getModel().getRows()));
        // Called last, after the decrypt flag and both pattern lists are set, so the applied
        // configuration includes these edits.
        CharlesContext.getInstance().getProxyManager().applyProxyConfiguration();
        return true;
    }
}
