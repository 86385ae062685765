/*
 * A session window that shows the chosen model node in one of four panels: a transaction view, a
 * compose view for editable transactions, a path view, and a summary for several nodes at once.
 * The parent frame calls viewModelNode or viewModelNodes, and each fills its panel and makes that
 * panel current. Selecting a find hit defers the highlighting to a SelectHitRunnable, and clearing
 * or a look-and-feel update is passed on to every panel.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.frames.ComposeTransactionFrame;
import com.xk72.charles.gui.transaction.frames.PathViewPanel;
import com.xk72.charles.gui.transaction.frames.TransactionListViewFrame;
import com.xk72.charles.gui.transaction.frames.TransactionViewFrame;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.io.File;

import javax.swing.SwingUtilities;

public class SessionFrame extends AbstractSessionFrame implements NodeSelector {

  /**
   * Shared by every frame built without a file, so untitled frames are named Session 1, Session 2
   * and so on, in creation order.
   */
  private static int sessionCount = 1;

  /**
   * Package-visible so SelectHitRunnable can compare it with the current panel and show a hit in
   * it.
   */
  TransactionViewFrame transactionViewPanel;

  private ComposeTransactionFrame editableTransactionViewPanel;

  private PathViewPanel pathViewPanel;

  private TransactionListViewFrame summaryViewPanel;

  public SessionFrame(Session session, File initialFile) {
    super(session, initialFile);
  }

  public SessionFrame(Session session) {
    super(session, "Session " + (sessionCount++));
  }

  @Override
  protected void init() {
    this.transactionViewPanel = new TransactionViewFrame(this);
    this.editableTransactionViewPanel = new ComposeTransactionFrame(this);
    this.pathViewPanel = new PathViewPanel(this);
    this.summaryViewPanel = new TransactionListViewFrame(this);
    // The panels exist before super.init runs. The listener keeps the transaction view's mode in
    // line with later orientation changes, and the line after it sets the starting mode.
    addPropertyChangeListener("orientation", new TransactionViewPropertyListener(this));
    this.transactionViewPanel.setViewMode(getOrientation());
    super.init();
  }

  private void showTransaction(Transaction transaction) {
    transactionViewPanel.show(transaction);
    setCurrentViewPanel(transactionViewPanel);
  }

  private void showComposedTransaction(EditableTransaction transaction) {
    editableTransactionViewPanel.show(transaction);
    setCurrentViewPanel(editableTransactionViewPanel);
  }

  private void showPath(Path path) {
    pathViewPanel.show(path);
    setCurrentViewPanel(pathViewPanel);
  }

  private void showSummary(ModelNode[] nodes) {
    summaryViewPanel.show(nodes);
    setCurrentViewPanel(summaryViewPanel);
  }


  @Override
  protected void viewModelNode(ModelNode node) {
    // Any node type other than these three leaves the current panel and its content unchanged.
    if (node instanceof Transaction) {
      this.transactionViewPanel.show((Transaction) node);
      setCurrentViewPanel(this.transactionViewPanel);
    } else if (node instanceof EditableTransaction) {
      this.editableTransactionViewPanel.show((EditableTransaction)node);
      setCurrentViewPanel(this.editableTransactionViewPanel);
    } else if (node instanceof Path) {
      this.pathViewPanel.show((Path) node);
      setCurrentViewPanel(this.pathViewPanel);
    }
  }

  @Override
  protected void viewModelNodes(ModelNode[] nodes) {
    this.summaryViewPanel.show(nodes);
    setCurrentViewPanel(this.summaryViewPanel);
  }

  @Override
  public void select(ModelNodeHit hit) {
    super.select(hit);
    // Highlighting the hit is posted to the event queue, so it runs after super.select and any
    // events already queued, and only if the transaction panel is current by then.
    SwingUtilities.invokeLater(new SelectHitRunnable(this, hit));
  }

  @Override
  protected void clearViewer() {
    // Every panel is emptied, not only the current one, before the parent clears its own part.
    this.transactionViewPanel.clear();
    this.editableTransactionViewPanel.clear();
    this.pathViewPanel.clear();
    this.summaryViewPanel.clear();
    super.clearViewer();
  }

  @Override
  public void updateUI() {
    super.updateUI();
    // Each panel field is null until init has run, hence the checks before each update.
    if (this.transactionViewPanel != null) {
      SwingUtilities.updateComponentTreeUI(this.transactionViewPanel.getComponent());
    }
    if (this.editableTransactionViewPanel != null) {
      SwingUtilities.updateComponentTreeUI(this.editableTransactionViewPanel.getComponent());
    }
    if (this.pathViewPanel != null) {
      SwingUtilities.updateComponentTreeUI(this.pathViewPanel.getComponent());
    }
    if (this.summaryViewPanel != null) {
      SwingUtilities.updateComponentTreeUI(this.summaryViewPanel.getComponent());
    }
  }
}
