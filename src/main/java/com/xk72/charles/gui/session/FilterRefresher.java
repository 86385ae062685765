package com.xk72.charles.gui.session;

/**
 * Refreshable that reapplies the frame's primary filter.
 */
final class FilterRefresher implements Refreshable {

  private AbstractSessionFrame f;

  FilterRefresher(final AbstractSessionFrame f) {
    this.f = f;
  }

  public final void refresh() {
    AbstractSessionFrame.applyFilter(f);
  }

}
