package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.OrderedProxyListener;

/**
 * The proxy listener a filter tool registers while it is switched on. Filters run in ascending
 * order of getOrder().
 */
public interface CharlesToolFilter extends OrderedProxyListener {

    /**
     * Called with the tool's configuration before the filter is registered and after every change.
     */
    void update(Configuration configuration);
}
