/*
 * Sets the proxy manager's current session from selection changes. Selecting makes the selected
 * session frame's session current, and deselecting clears it.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;
import com.proxy.charles.ProxyManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SessionSelectionListener implements ItemListener {
  private CharlesFrame frame;
  private ToolbarHost toolbarHost;
  private ProxyManager tools;

  SessionSelectionListener(ToolbarHost toolbarHost, CharlesFrame frame, ProxyManager t) {
    this.frame = frame;
    this.tools = t;
  }

  public final void itemStateChanged(ItemEvent e) {
    if (e.getStateChange() == ItemEvent.SELECTED) {
      ContentFrame f = frame.getSelectedFrame();
      // If no frame is selected, or the selected one is not a SessionFrame, the current session
      // stays unchanged.
      if (f != null && f instanceof SessionFrame)
        tools.setSession(((SessionFrame) f).getSession());
    } else {
      // setSession is called only while a session is set, so repeated deselections make no calls.
      if (tools.getSession() != null)
        tools.setSession((Session) null);
    }
  }
}
