/*
 * Combines two NodeFilters, so a node passes only when both accept it; the second filter is not
 * asked once the first rejects.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;

final class AndNodeFilter implements NodeFilter {

  private NodeFilter p1, p2;

  private AbstractSessionFrame f;

  AndNodeFilter(final AbstractSessionFrame f, final NodeFilter p1, final NodeFilter p2) {
    this.p1 = p1;
    this.p2 = p2;
  }

  public final boolean accepts(ModelNode node) {
    return p1.accepts(node) && p2.accepts(node);
  }

}
