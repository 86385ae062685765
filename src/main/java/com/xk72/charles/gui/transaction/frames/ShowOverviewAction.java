/*
 * Action that brings the owning frame's general overview tab to the front.
 */
package com.xk72.charles.gui.transaction.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowOverviewAction extends AbstractAction {
   final AbstractTabbedModelViewFrame owner;

   ShowOverviewAction(AbstractTabbedModelViewFrame frame, String name) {
      super(name);
      this.owner = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      // setSelectedComponent throws if the general panel is not a tab in the pane.
      this.owner.tabbedPane.setSelectedComponent(this.owner.generalPanel.getComponent());
   }
}
