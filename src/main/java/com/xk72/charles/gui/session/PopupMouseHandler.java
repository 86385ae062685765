/*
 * Opens the frame's context menu over a navigator. On a popup-trigger mouse event it first selects
 * the item under the pointer, then passes the resulting selection, the navigator and the event to
 * the frame.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.ModelNode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PopupMouseHandler extends MouseAdapter {

  private AbstractSessionFrame f;

  PopupMouseHandler(AbstractSessionFrame f) {
    this.f = f;
  }

  /**
   * The trigger is tested on both press and release because platforms differ in which of the two
   * reports isPopupTrigger.
   */
  public final void mousePressed(MouseEvent evt) {
    if (evt.isPopupTrigger()) {
      handlePopup(evt);
      evt.consume();
    }
  }

  public final void mouseReleased(MouseEvent evt) {
    if (evt.isPopupTrigger()) {
      handlePopup(evt);
      evt.consume();
    }
  }

  private static void selectNavigatorAt(MouseEvent evt) {
    final Navigator<ModelNode> nav = Navigator.fromSource(evt.getSource());
    nav.selectAt(evt.getX(), evt.getY());
  }

  private void handlePopup(MouseEvent evt) {
    selectNavigatorAt(evt);
    final Navigator<ModelNode> nav = Navigator.fromSource(evt.getSource());
    ModelNode[] selection = nav.getSelectedNodes();
    // With no selection, no menu is shown, though the event is still consumed.
    if (selection != null)
      f.showPopup(selection, nav, evt);
  }

}
