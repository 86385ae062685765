/*
 * Handles navigator-switch actions. It takes the nodes the action carries, refreshes the frame's
 * navigator when the command is "Sequence" or "Structure", and then selects those nodes in the
 * frame.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.transaction.actions.AbstractSwitchNavigatorAction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NavigatorActionListener implements ActionListener {

  private AbstractSessionFrame frame;

  NavigatorActionListener(AbstractSessionFrame frame) {
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent event) {
    // Events from any other source are ignored; any other command still selects the nodes, but
    // without refreshing the navigator.
    if (event.getSource() instanceof AbstractSwitchNavigatorAction) {
      ModelNode[] nodes = ((AbstractSwitchNavigatorAction) event.getSource()).getNodes();
      if ("Sequence".equals(event.getActionCommand()))
        AbstractSessionFrame.updateNavigator(frame);
      else if ("Structure".equals(event.getActionCommand()))
        AbstractSessionFrame.updateNavigator(frame);
      this.frame.select(nodes);
    }
  }

  // package-level entry point; the extra argument is unused
  NavigatorActionListener(AbstractSessionFrame frame, byte unused) {
    this(frame);
  }

}
