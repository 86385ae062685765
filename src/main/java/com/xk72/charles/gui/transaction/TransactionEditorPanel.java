package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionAwareViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Editor tabs for one side of a transaction: the header editors above, the body editors below.
 * Only the editors that apply to the transaction get a tab. Applying writes the edits of the
 * selected header editor, then of the selected body editor, so the body is written against the
 * edited headers.
 */
public class TransactionEditorPanel implements TransactionEditor {

  private final List<TransactionViewer> headerEditors;
  private final List<TransactionViewer> bodyEditors;
  private final TransactionViewer defaultEditor;
  private final boolean editable;
  private final JTabbedPane headerTabs = new JTabbedPane(JTabbedPane.BOTTOM);
  private final JTabbedPane bodyTabs = new JTabbedPane(JTabbedPane.BOTTOM);
  private final JSplitPane splitPane;

  private Transaction transaction;
  private int direction;

  public TransactionEditorPanel(List<TransactionViewer> headerEditors, List<TransactionViewer> bodyEditors, boolean editable) {
    this(headerEditors, bodyEditors, headerEditors.isEmpty() ? null : headerEditors.get(0), editable);
  }

  /**
   * @param defaultEditor the editor whose tab is selected when a transaction is shown
   * @param editable whether the editors' flags include TransactionViewer.FLAG_EDITABLE
   */
  public TransactionEditorPanel(List<TransactionViewer> headerEditors, List<TransactionViewer> bodyEditors, TransactionViewer defaultEditor, boolean editable) {
    this.headerEditors = headerEditors;
    this.bodyEditors = bodyEditors;
    this.defaultEditor = defaultEditor;
    this.editable = editable;
    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, headerTabs, bodyTabs);
    splitPane.setResizeWeight(0.5);
    splitPane.putClientProperty("myClientProperty", this);
  }

  @Override
  public String getTitle() {
    return direction == TransactionViewer.FLAG_RESPONSE ? "Response" : "Request";
  }

  @Override
  public Component getComponent() {
    return splitPane;
  }

  @Override
  public void setTransaction(Transaction transaction, int direction) {
    this.transaction = transaction;
    this.direction = direction;
    int flags = editable ? direction | TransactionViewer.FLAG_EDITABLE : direction;
    showEditors(headerTabs, headerEditors, flags);
    showEditors(bodyTabs, bodyEditors, flags | TransactionViewer.FLAG_CONTENT);
    bodyTabs.setVisible(bodyTabs.getTabCount() > 0);
    if (defaultEditor != null) {
      JTabbedPane tabs = headerEditors.contains(defaultEditor) ? headerTabs : bodyTabs;
      if (tabs.indexOfComponent(defaultEditor.getComponent()) >= 0) {
        tabs.setSelectedComponent(defaultEditor.getComponent());
      }
    }
    splitPane.revalidate();
  }

  private void showEditors(JTabbedPane tabs, List<TransactionViewer> editors, int flags) {
    tabs.removeAll();
    for (TransactionViewer editor : editors) {
      if (editor.hasFlags(transaction, flags)) {
        JComponent component = editor.getComponent();
        tabs.addTab(editor.getTitle(), component);
        editor.selectRow(transaction, direction);
        if (editor instanceof TransactionAwareViewer) {
          ((TransactionAwareViewer) editor).setTransaction(transaction);
        }
      }
    }
  }

  @Override
  public boolean applyChanges() {
    if (transaction == null) {
      return true;
    }
    // Only the selected editor of each part writes it: each one holds its own copy of that part.
    return applySelected(headerTabs, headerEditors) && applySelected(bodyTabs, bodyEditors);
  }

  private static boolean applySelected(JTabbedPane tabs, List<TransactionViewer> editors) {
    for (TransactionViewer editor : editors) {
      if (tabs.getSelectedComponent() == editor.getComponent()) {
        return editor.applyFilter(false);
      }
    }
    return true;
  }

  @Override
  public void clear() {
    transaction = null;
    headerTabs.removeAll();
    bodyTabs.removeAll();
    for (TransactionViewer editor : headerEditors) {
      clear(editor);
    }
    for (TransactionViewer editor : bodyEditors) {
      clear(editor);
    }
  }

  private static void clear(TransactionViewer editor) {
    if (editor instanceof AbstractTransactionViewer) {
      ((AbstractTransactionViewer) editor).clear();
    }
  }
}
