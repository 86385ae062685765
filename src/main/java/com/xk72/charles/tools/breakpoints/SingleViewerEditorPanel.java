/*
 * Breakpoint editor with one tab: a single TransactionEditorPanel over the shared editors, with
 * the first editor also passed as its third argument.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.TransactionEditorPanel;
import com.xk72.charles.gui.transaction.TransactionViewers;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.List;

public final class SingleViewerEditorPanel extends BreakpointQueue {

  public SingleViewerEditorPanel(NodeSelector nodeSelector) {
    super(nodeSelector);

    // build editors
    List<TransactionViewer> single = TransactionViewers.createEditors(true);
    singleEditor = new TransactionEditorPanel(single, TransactionViewers.createAllEditors(), single.get(0), true);

    // Titled once here, as this class does not override display to rename the tab.
    tabs.add(singleEditor.getComponent(), "Edit " + singleEditor.getTitle());
  }
}
