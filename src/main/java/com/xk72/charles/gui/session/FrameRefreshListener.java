/*
 * Keeps a session frame's layout in step with configuration. The listener is registered on a
 * UserInterfaceConfiguration and keyed to one frame, and any property change it receives for that
 * key calls updateOrientation on that frame, whatever property changed.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.lib.KeyedPropertyChangeListener;

import java.beans.PropertyChangeEvent;

final class FrameRefreshListener extends KeyedPropertyChangeListener {

  FrameRefreshListener(final UserInterfaceConfiguration conf, final AbstractSessionFrame keyed) {
    super(conf, keyed);
  }

  private static void refreshFrame(final AbstractSessionFrame f) {
    f.updateOrientation();
  }

  @Override
  public final void keyedPropertyChange(final Object keyed, final PropertyChangeEvent pce) {
    refreshFrame((AbstractSessionFrame) keyed);
  }

  // package-level entry point; the extra argument is unused
  FrameRefreshListener(final UserInterfaceConfiguration conf, final AbstractSessionFrame keyed, byte unused) {
    this(conf, keyed);
  }

}
