package com.xk72.charles.ssl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ProxyConfigListener implements PropertyChangeListener
{
  private SSLManager owner;

  ProxyConfigListener(SSLManager owner)
  {
    this.owner = owner;
  }

  /**
   * The event's name and values are not read; every change reapplies the current certificate store
   * state.
   */
  @Override
  public final void propertyChange(PropertyChangeEvent evt)
  {
    // refresh the store state whenever the watched property changes
    owner.applyStoreState(owner.certificateStore.getState());
  }
}
