package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.TransactionAwareViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.util.List;

import javax.swing.JTabbedPane;

/**
 * One side of a transaction, request or response: a tab for each viewer that can show that side,
 * with the viewer for its content type selected. A tab the user picks stays selected for the next
 * transaction while it still applies.
 */
public class TransactionViewerPane extends AbstractTransactionPanel {

  /**
   * Keys of the transaction properties holding the View As choice for the request and the
   * response.
   */
  private static final String REQUEST_PROPERTY = "com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY";
  private static final String RESPONSE_PROPERTY = "com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY";

  final JTabbedPane tabbedPane;
  final List<TransactionViewer> viewers;
  /** TransactionViewer.FLAG_REQUEST or FLAG_RESPONSE, passed to the viewers as their flags */
  private final int flags;

  /** The transaction shown, or null */
  Transaction selection;
  /** True while the tabs are being changed here, so the change listener ignores those changes */
  boolean updating;
  private TransactionViewer currentViewer;
  /** The viewer whose tab the user picked last */
  private TransactionViewer preferredViewer;
  /** True once the user has picked a tab for the transaction shown */
  private boolean userChose;
  private TransactionViewerContentTypeManager mappings;

  public TransactionViewerPane(String title, List<TransactionViewer> viewers, int flags) {
    this.title = title;
    this.viewers = viewers;
    this.flags = flags;
    tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
    tabbedPane.putClientProperty("myClientProperty", this);
    tabbedPane.addChangeListener(new ViewerChangeListener(this));
  }

  @Override
  public final Component getComponent() {
    return tabbedPane;
  }

  @Override
  public final void setNodes(ModelNode[] nodes) {
    // Saved before selection changes, since the position is stored against the transaction being
    // left.
    saveViewPosition();
    // Only a single transaction has a request and response to show.
    selection = nodes != null && nodes.length == 1 && nodes[0] instanceof Transaction ? (Transaction) nodes[0] : null;
    // A pick on the previous transaction now only counts as the last-picked fallback, so a View As
    // type or mapping can override it.
    userChose = false;

    // removeAll, addTab and selecting a tab all fire changes that must not count as user picks.
    updating = true;
    try {
      tabbedPane.removeAll();
      currentViewer = null;
      if (selection != null) {
        for (TransactionViewer viewer : viewers) {
          if (viewer.hasFlags(selection, flags)) {
            tabbedPane.addTab(viewer.getTitle(), viewer.getComponent());
          }
        }
        // With no tab added, findViewer returns null and no viewer is set.
        setCurrentViewer(findViewer(selection, viewers));
      }
    } finally {
      updating = false;
    }
  }

  /**
   * Called when the selected tab changes. A change the user made (automatic false) makes that
   * tab's viewer the preferred one; the viewer being left keeps its scroll position.
   */
  final void selectTransactionView(boolean automatic) {
    saveViewPosition();
    if (!automatic) {
      // viewerOf gives null if the selected component is not one of these viewers.
      preferredViewer = viewerOf(tabbedPane.getSelectedComponent());
      userChose = true;
    }
  }

  /**
   * The viewer to show for the transaction: the one whose tab the user just picked, else the one
   * its View As type or Viewer Mapping names, else the one whose tab the user picked last, else the
   * first that shows its content type, else the first that applies.
   */
  final TransactionViewer findViewer(Transaction transaction, List<TransactionViewer> viewers) {
    // The preferred viewer counts only if it got a tab for this transaction.
    boolean preferredShown = preferredViewer != null && tabbedPane.indexOfComponent(preferredViewer.getComponent()) >= 0;
    if (userChose && preferredShown) {
      return preferredViewer;
    }
    TransactionViewer.ViewerContentType type = getViewType(transaction);
    TransactionViewer first = null;
    TransactionViewer typed = null;
    for (TransactionViewer viewer : viewers) {
      if (tabbedPane.indexOfComponent(viewer.getComponent()) < 0) {
        continue;
      }
      // The first viewer in list order whose type matches wins at once.
      if (type != null && viewer.getContentType() == type) {
        return viewer;
      }
      if (first == null) {
        first = viewer;
      }
      if (typed == null && viewer.getContentType() != null) {
        typed = viewer;
      }
    }
    if (preferredShown) {
      return preferredViewer;
    }
    return typed != null ? typed : first;
  }

  private TransactionViewer.ViewerContentType getViewType(Transaction transaction) {
    // The FLAG_REQUEST bit picks the request or the response key.
    Object config = transaction.getProperty((flags & TransactionViewer.FLAG_REQUEST) != 0 ? REQUEST_PROPERTY : RESPONSE_PROPERTY);
    if (!(config instanceof TransactionViewerContentTypeManager.ViewerContentTypeConfig)) {
      // The mapping manager is created on first need and kept.
      if (mappings == null) {
        mappings = new TransactionViewerContentTypeManager();
      }
      config = mappings.getMappedConfig(transaction, flags);
    }
    return config != null ? ((TransactionViewerContentTypeManager.ViewerContentTypeConfig) config).getType() : null;
  }

  /** Selects the viewer's tab and shows the transaction in it */
  final void setCurrentViewer(TransactionViewer viewer) {
    if (viewer == null) {
      return;
    }
    // Restored rather than cleared, because setNodes calls this with updating already set and
    // needs it kept until its own finally.
    boolean wasUpdating = updating;
    updating = true;
    try {
      tabbedPane.setSelectedComponent(viewer.getComponent());
    } finally {
      updating = wasUpdating;
    }
    currentViewer = viewer;
    viewer.selectRow(selection, flags);
    if (viewer instanceof TransactionAwareViewer) {
      ((TransactionAwareViewer) viewer).setTransaction(selection);
    }
  }

  private TransactionViewer viewerOf(Component component) {
    for (TransactionViewer viewer : viewers) {
      if (viewer.getComponent() == component) {
        return viewer;
      }
    }
    return null;
  }

  private void saveViewPosition() {
    if (selection != null && currentViewer instanceof AbstractTransactionViewer) {
      ((AbstractTransactionViewer) currentViewer).saveViewPosition(selection);
    }
  }

  @Override
  public final void setNodeHit(ModelNodeHit nodeHit) {
    if (selection == null || nodeHit.getNode() != selection) {
      return;
    }
    for (TransactionViewer viewer : viewers) {
      // The first viewer in list order that has a tab and can place the hit is selected.
      if (tabbedPane.indexOfComponent(viewer.getComponent()) >= 0 && viewer.findHitOffset(nodeHit) != null) {
        setCurrentViewer(viewer);
        viewer.selectHit(nodeHit);
        return;
      }
    }
  }

  @Override
  public final void reset() {
    updating = true;
    try {
      tabbedPane.removeAll();
    } finally {
      updating = false;
    }
    for (TransactionViewer viewer : viewers) {
      if (viewer instanceof AbstractTransactionViewer) {
        ((AbstractTransactionViewer) viewer).reset();
      }
    }
    // preferredViewer is kept, so a user's pick survives a reset.
    selection = null;
    currentViewer = null;
  }

  /** False when the viewer on show holds edits it cannot apply */
  @Override
  public final boolean isValid() {
    // With no viewer on show there is nothing to apply.
    return currentViewer == null || currentViewer.applyFilter(false);
  }
}
