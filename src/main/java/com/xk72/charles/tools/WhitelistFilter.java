/*
 * Proxy listener that checks every request header against WhitelistTool and rejects any location
 * it has not selected. A rejected request is tagged with the tool's name and then either denied
 * with an error response or aborted by dropping the connection, as the configured action decides.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;

final class WhitelistFilter extends ProxyAdapter implements CharlesToolFilter {

  private WhitelistTool tool;

  WhitelistFilter(WhitelistTool tool) {
    this.tool = tool;
  }

  @Override
  public final void update(Configuration config) {
  }

  @Override
  public final void receivedRequestHeader(ProxyEvent event) throws ProxyAbortException, ProxyDenyException {
    // The tag is added before either exception is thrown, so the rejected entry carries the tool's
    // name.
    if (!tool.isSelectedLocation(event.toLocation())) {
      event.addTag(tool.getName());
      // action 1 answers with an error response, otherwise the connection is dropped
      if (((WhitelistConfiguration)tool.getConfiguration()).getAction() == 1) {
        throw new ProxyDenyException("Not allowed " + event.toString() + " - returned error response");
      }
      else {
        throw new ProxyAbortException("Not allowed " + event.toString() + " - connection dropped");
      }
    }
  }

  @Override
  public final int getOrder() {
    // Fixed position of this filter among the proxy's other listeners.
    return 60;
  }

}
