package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.lib.DocumentTextListener;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The notes of one transaction, editable; each edit is written straight back to the transaction.
 */
public class NotesPanel implements ModelNodeView {

  private final JTextArea textArea;
  private final JScrollPane scrollPane;
  private Transaction transaction;
  /** Set while the text is replaced here, so that change is not written back */
  private boolean updating;

  public NotesPanel() {
    textArea = new JTextArea();
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    UIUtils.styleEditorTextComponent(textArea);
    // Every document change reaches storeNotes, whether typed or set by setNodes; the updating
    // flag tells them apart.
    textArea.getDocument().addDocumentListener(new DocumentTextListener() {
      @Override
      public void textChanged(String text) {
        storeNotes();
      }
    });

    scrollPane = new JScrollPane(textArea);
    UIUtils.clearScrollPaneBorder(scrollPane);
    scrollPane.putClientProperty("myClientProperty", this);
  }

  private void storeNotes() {
    if (!updating && transaction != null) {
      // An emptied text removes the notes rather than keeping an empty string.
      String text = textArea.getText();
      transaction.setNotes(text.isEmpty() ? null : text);
    }
  }

  @Override
  public Component getComponent() {
    return scrollPane;
  }

  @Override
  public String getTitle() {
    return "Notes";
  }

  @Override
  public void setNodes(ModelNode[] nodes) {
    // Only a single transaction has notes to show; anything else leaves the panel empty and
    // read-only.
    Transaction shown = nodes != null && nodes.length == 1 && nodes[0] instanceof Transaction ? (Transaction) nodes[0] : null;
    // Missing notes show as empty text, matching what storeNotes does with an empty area.
    String notes = shown != null && shown.getNotes() != null ? shown.getNotes() : "";
    // Showing the same notes again (a refresh while typing) keeps the text and caret as they are.
    if (shown != null && shown == transaction && notes.equals(textArea.getText())) {
      return;
    }
    // setText fires a removal and then an insertion; without this flag the removal would set the
    // new transaction's notes to null and the insertion would write them back.
    updating = true;
    try {
      transaction = shown;
      textArea.setText(notes);
      textArea.setCaretPosition(0);
      // With no transaction there is nowhere to store typing, so the area is read-only.
      textArea.setEditable(shown != null);
    } finally {
      updating = false;
    }
  }

  @Override
  public void clear() {
    setNodes(null);
  }

  @Override
  public boolean isAvailable() {
    return true;
  }
}
