/*
 * Strips cookies from traffic the tool applies to: Cookie is removed from request headers and
 * Set-Cookie from response headers, and each stripped message tags the event with the tool's name.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

public final class BlockCookiesFilter extends ProxyAdapter implements CharlesToolFilter {
    private BlockCookiesTool tool;

    public BlockCookiesFilter(BlockCookiesTool tool) {
        this.tool = tool;
    }

    @Override
    public final void update(Configuration configuration) {
    }

    @Override
    public final void receivedRequestHeader(ProxyEvent event) {
        if (tool.appliesTo(event)) {
            // Tunnelled events pass through unchanged and untagged; the tag is added only on the
            // branch that edits headers.
            if (!event.isTunnel()) {
                String name = "Cookie";
                event.getRequestHeader().removeField(name);
                event.addTag(tool.getName());
            }
        }
    }

    @Override
    public final void receivedResponseHeader(ProxyEvent event) {
        if (tool.appliesTo(event)) {
            if (!event.isTunnel()) {
                String name = "Set-Cookie";
                event.getResponseHeader().removeField(name);
                event.addTag(tool.getName());
            }
        }
    }

    @Override
    public final int getOrder() {
        return 100;
    }
}
