package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.Configuration;

/**
 * Tool that blocks proxied traffic to the locations listed in its configuration, either by
 * dropping the connection or by returning an error response.
 */
public class BlacklistTool extends AbstractLocationSelectingTool {

    public BlacklistTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Blacklist.name"));
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return WhitelistConfiguration.class;
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        return new BlacklistFilter(this);
    }
}
