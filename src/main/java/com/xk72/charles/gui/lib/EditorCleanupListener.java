package com.xk72.charles.gui.lib;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/*
 * A listener which performs clean-up code once a cell
 * editor completes.
 */
final class EditorCleanupListener
    implements CellEditorListener {
  private EditorButtonBinder owner;

  EditorCleanupListener (EditorButtonBinder owner) {
    this.owner = owner;
  }

  /*
   * If editing is being cancelled, only remove the listener.
   */
  @Override
  public final void editingCanceled (ChangeEvent event) {
    ((TableCellEditor) event.getSource()).removeCellEditorListener(this);
  }

  /*
   * If editing is being stopped, remove the listener so it can be
   * garbage collected and reinstantiated for a later edit.  Then
   * update the enabled state of the button from the table.
   */
  @Override
  public final void editingStopped (ChangeEvent event) {
    ((TableCellEditor) event.getSource()).removeCellEditorListener(this);
    // The button is enabled only if the table selection still contains removable rows.
    owner.button.setEnabled(SettingsTableEditor.hasRemovableSelection(owner.table));
  }
}
