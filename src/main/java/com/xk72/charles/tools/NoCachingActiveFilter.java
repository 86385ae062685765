/*
 * No-caching filter built from an active expression that decides, per proxy event, whether it is
 * active by asking the owning tool's appliesTo.
 */
package com.xk72.charles.tools;

import com.xk72.proxy.ProxyEvent;

final class NoCachingActiveFilter extends NoCachingTool$NoCachingFilter {
    private NoCachingTool tool;

    NoCachingActiveFilter(NoCachingTool tool, String activeExpression) {
        super(activeExpression);

        this.tool = tool;
    }

    @Override
    public final boolean isActiveFor(ProxyEvent proxyEvent) {
        return tool.appliesTo(proxyEvent);
    }
}
