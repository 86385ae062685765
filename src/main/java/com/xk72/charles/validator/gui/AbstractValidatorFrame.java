/*
 * Provides a base window for validator views that hands the nodes it is given to a panel built by
 * the subclass. The constructor installs that panel once. setObject turns any incoming object into
 * a node array before passing it on. addMenuItems adds one View menu entry with a keyboard
 * shortcut.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.frames.PanelFrame;
import com.xk72.charles.gui.transaction.general.AbstractNodePanel;
import com.xk72.charles.model.ModelNode;

import java.awt.Toolkit;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public abstract class AbstractValidatorFrame extends PanelFrame {
   /**
    * createPanel is called from this super constructor, so a subclass's own field initializers
    * have not run yet when it executes.
    */
   protected AbstractValidatorFrame(NodeSelector callbacks) {
      super(callbacks);
      this.setPanel(this.createPanel());
   }

   protected abstract AbstractNodePanel createPanel();

   /**
    * A lone node becomes a one-element array, and null becomes {null}; an object that is not a
    * ModelNode fails the cast with ClassCastException.
    */
   @Override
   protected final void setObject(Object object) {
      if (object instanceof ModelNode[]) {
         this.setNodes((ModelNode[])object);
      } else {
         this.setNodes(new ModelNode[]{(ModelNode)object});
      }

   }

   @Override
   protected final void addMenuItems(ViewMenu menu) {
      JMenuItem item = menu.add(this.menuTitle);
      // Key code 49 is combined with the platform's extended menu shortcut modifier, so the same
      // entry gets the modifier that platform uses.
      item.setAccelerator(KeyStroke.getKeyStroke(49, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
   }
}
