/*
 * Rejects requests whose location the owning tool selects. When the request header arrives, the
 * event is tagged with the tool's name, then either denied with an error response or aborted with
 * the connection dropped, according to the configured action.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;

final class BlacklistFilter extends ProxyAdapter implements CharlesToolFilter {
    private BlacklistTool tool;

    BlacklistFilter(BlacklistTool tool) {
        this.tool = tool;
    }

    @Override
    public final void update(Configuration configuration) {
    }

    @Override
    public final void receivedRequestHeader(ProxyEvent event) throws ProxyAbortException, ProxyDenyException {
        Location location = event.toLocation();
        if (tool.isSelectedLocation(location)) {
            event.addTag(tool.getName());
            // Action 1 is the second entry, "Return 403 response", of the blocking-action combo
            // box; any other value drops the connection.
            if (((WhitelistConfiguration)tool.getConfiguration()).getAction() == 1)
                throw new ProxyDenyException("Blocked " + event.toString() + " - returned error response");
            else
                throw new ProxyAbortException("Blocked " + event.toString() + " - connection dropped");
        }
    }

    @Override
    public final int getOrder() {
        return 50;
    }
}
