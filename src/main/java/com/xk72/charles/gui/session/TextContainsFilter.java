/*
 * Accepts any node whose toString text contains the filter string, ignoring case.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;

final class TextContainsFilter implements NodeFilter {

  private String filter;

  private final String filterLowerCase;

  private AbstractSessionFrame f;

  TextContainsFilter(final AbstractSessionFrame f, final String filter) {
    this.filter = filter;
    // lower-cased once here rather than on every accepts call
    this.filterLowerCase = this.filter.toLowerCase();
  }

  public final boolean accepts(final ModelNode node) {
    final String text = node.toString();
    int result = text.toLowerCase().indexOf(filterLowerCase);
    return result >= 0;
  }

}
