/*
 * Refresh hook that re-applies the main filter to its frame each time refresh is called.
 */
package com.xk72.charles.gui.session;

final class FocusRefreshListener implements Refreshable {

  private AbstractSessionFrame f;

  FocusRefreshListener(final AbstractSessionFrame f) {
    this.f = f;
  }

  public final void refresh() {
    AbstractSessionFrame.applyFilter(f);
  }

}
