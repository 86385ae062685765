/*
 * Shows the protobuf options editor of a ContentTypeSelector only while PROTOBUF is the selected
 * type. It ignores item events for every other value and repacks the enclosing dialog so its size
 * follows the editor.
 */
package com.xk72.charles.gui.transaction.viewers;

import java.awt.Dialog;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

final class ProtobufOptionsListener implements ItemListener {

    private ContentTypeSelector selector;

    ProtobufOptionsListener(ContentTypeSelector selector) {
      this.selector = selector;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
      if (e.getItem() != null && e.getItem().equals(TransactionViewer.ViewerContentType.PROTOBUF)) {
        boolean visible = e.getStateChange() == ItemEvent.SELECTED;

        // Comparing first means a repeated event for the same state neither sets the editor again
        // nor repacks the dialog.
        if (selector.protobufOptions.isEditorVisible() != visible) {
          selector.protobufOptions.setEditorVisible(visible);

          Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, selector.typeCombo);

          if (dialog != null) {
            dialog.pack();
          }
        }
      }
    }
}
