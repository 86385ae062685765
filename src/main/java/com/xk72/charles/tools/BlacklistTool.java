package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;

/**
 * Tool that blocks proxied traffic to the locations listed in its configuration, either by
 * dropping the connection or by returning an error response.
 */
public class BlacklistTool extends AbstractLocationSelectingTool {

    public BlacklistTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Blacklist.name"));
    }

    /**
     * The allow list's panel: the blocking action and the locations.
     */
    @Override
    public SettingsPanel getSettingsPanel() {
        // This tool shares WhitelistTool's panel and WhitelistConfiguration. The string argument
        // tells the shared panel which tool is using it.
        return new WhitelistTool.MySettingsPanel(this, "Blacklist");
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return WhitelistConfiguration.class;
    }

    /**
     * The method is final, so subclasses keep BlacklistFilter.
     */
    @Override
    protected final CharlesToolFilter createFilter() {
        return new BlacklistFilter(this);
    }
}
