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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor tabs for one side of a transaction: the header editors above, the body editors below.
 * Only the editors that apply to the transaction get a tab. Picking another tab writes the edits of
 * the editor being left and shows the transaction afresh in the one picked. Applying writes the
 * edits of the selected header editor, then of the selected body editor, so the body is written
 * against the edited headers.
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
  /** True while the tabs are being filled in, so the tab listeners only note the selection */
  private boolean updating;

  public TransactionEditorPanel(List<TransactionViewer> headerEditors, List<TransactionViewer> bodyEditors, boolean editable) {
    // The default editor is the first header editor, or null when there are none.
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
    headerTabs.addChangeListener(new EditorTabListener(headerTabs, headerEditors));
    bodyTabs.addChangeListener(new EditorTabListener(bodyTabs, bodyEditors));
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
    // Example: editable with FLAG_REQUEST passes FLAG_REQUEST | FLAG_EDITABLE to each editor's
    // hasFlags.
    int flags = editable ? direction | TransactionViewer.FLAG_EDITABLE : direction;
    // removeAll and addTab fire tab changes; with updating set the listeners only record the
    // selection and apply no edits to the new transaction.
    updating = true;
    showEditors(headerTabs, headerEditors, flags);
    // Body editors are also asked for FLAG_CONTENT.
    showEditors(bodyTabs, bodyEditors, flags | TransactionViewer.FLAG_CONTENT);
    // With no body editor that applies, the body part is hidden.
    bodyTabs.setVisible(bodyTabs.getTabCount() > 0);
    if (defaultEditor != null) {
      // If the default editor got no tab this time, the selection stays where filling left it.
      JTabbedPane tabs = headerEditors.contains(defaultEditor) ? headerTabs : bodyTabs;
      if (tabs.indexOfComponent(defaultEditor.getComponent()) >= 0) {
        tabs.setSelectedComponent(defaultEditor.getComponent());
      }
    }
    updating = false;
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
    // With no transaction there is nothing to write, which counts as success.
    if (transaction == null) {
      return true;
    }
    // Only the selected editor of each part writes it: each one holds its own copy of that part.
    return applySelected(headerTabs, headerEditors) && applySelected(bodyTabs, bodyEditors);
  }

  private static boolean applySelected(JTabbedPane tabs, List<TransactionViewer> editors) {
    TransactionViewer editor = selected(tabs, editors);
    // No selected editor means nothing to write for that part.
    return editor == null || editor.applyFilter(false);
  }

  private static TransactionViewer selected(JTabbedPane tabs, List<TransactionViewer> editors) {
    for (TransactionViewer editor : editors) {
      if (tabs.getSelectedComponent() == editor.getComponent()) {
        return editor;
      }
    }
    return null;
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

  /**
   * Each editor holds its own copy of its part, so the one being left writes its edits before
   * another is shown. An edit that does not apply keeps its tab selected.
   */
  private final class EditorTabListener implements ChangeListener {
    private final JTabbedPane tabs;
    private final List<TransactionViewer> editors;
    /** The editor whose tab was selected last */
    private TransactionViewer shown;

    EditorTabListener(JTabbedPane tabs, List<TransactionViewer> editors) {
      this.tabs = tabs;
      this.editors = editors;
    }

    @Override
    public void stateChanged(ChangeEvent changeEvent) {
      TransactionViewer picked = selected(tabs, editors);
      // Edits are applied only for a real switch: not while filling, not with no transaction, not
      // on the first selection, and not onto no tab or the same tab.
      if (!updating && transaction != null && shown != null && picked != null && picked != shown) {
        if (!shown.applyFilter(false)) {
          // Selecting the old tab again fires this listener; picked then equals shown, so it just
          // records it and stops.
          tabs.setSelectedComponent(shown.getComponent());
          return;
        }
        // The picked editor reloads from the transaction, which now holds the edits just written.
        picked.selectRow(transaction, direction);
      }
      // Also recorded while filling, so the first switch afterwards knows which editor to write
      // from.
      shown = picked;
    }
  }
}
