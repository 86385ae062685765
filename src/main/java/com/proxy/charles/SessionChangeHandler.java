/*
 * Transaction listener whose session is read from the ProxyManager's session field at each
 * getSession call.
 */
package com.proxy.charles;

import com.xk72.charles.model.Session;

final class SessionChangeHandler extends com.xk72.charles.model.AbstractTransactionListener {
  private ProxyManager parent;
  SessionChangeHandler(ProxyManager pm) {
    super();
    this.parent = pm;
  }

  @Override
  protected final Session getSession() {
    return this.parent.session;
  }
}
