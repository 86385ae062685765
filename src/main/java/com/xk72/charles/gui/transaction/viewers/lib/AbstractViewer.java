/*
 * Base for transaction viewers that show their content in one scroll pane, building it either on
 * the calling thread or, when asyncLoading is set (the constructor sets it), on a single
 * background loader thread. selectRow records the transaction and row, clears the pane and queues
 * a load task plus a delayed update on a second single-thread executor. currentTask, read and
 * written under lock, marks the newest load so older tasks can tell they are stale. onViewerLoaded
 * installs a ViewerComponent's primary, secondary and tertiary parts as viewport, row header and
 * column header, and replays a search hit that arrived during the load. Scroll positions and tree
 * expansion are saved and restored per transaction.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.TransactionAwareViewer;
import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.io.EOFException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractViewer extends AbstractTransactionViewer implements TransactionAwareViewer {

  private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer");

  private final JScrollPane scrollPane;
  /**
   * Keyed weakly by transaction, so a saved position disappears once nothing else holds that
   * transaction.
   */
  private final Map<Transaction, Point> viewPositions = new WeakHashMap<Transaction, Point>();
  /**
   * Created on the first save from a JTreeTable view and null until then, which setTransaction
   * checks before restoring.
   */
  private TreeExpansionState treeStateCache;

  private final ValueFormatter sizeFormatter = new DefaultValueFormatter();

  /**
   * The newest load task; DelayedViewerUpdate compares its own task with this under lock to learn
   * whether a newer selection replaced it.
   */
  Runnable currentTask;
  /**
   * Guards currentTask and the queuing of tasks, so a check in DelayedViewerUpdate never sees a
   * half-started load.
   */
  final Object lock = new Object();
  protected boolean asyncLoading = false;
  /**
   * Volatile because selectHit writes it and onViewerLoaded reads and clears it, possibly on
   * another thread.
   */
  private volatile ModelNodeHit pendingHit;
  /**
   * Each pool runs at most one thread with an unbounded queue, so its tasks run one at a time in
   * submission order; an idle thread ends after 60 seconds.
   */
  private final ExecutorService loaderExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  private final ExecutorService timeoutExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  /**
   * Set by showLoadingPanel and cleared by onViewerLoaded, so the progress panel is built at most
   * once per load.
   */
  private boolean showingPlaceholder = false;
  /**
   * The transaction and row last shown, so refresh and reloadTransaction can show them again.
   */
  private Transaction shownTransaction;
  private int shownRow;

  public AbstractViewer() {
    scrollPane = new JScrollPane();
    UIUtils.clearScrollPaneBorder(scrollPane);
    asyncLoading = true;
  }

  @Override
  protected void finalize() throws Throwable {
    timeoutExecutor.shutdown();
    loaderExecutor.shutdown();
    super.finalize();
  }

  protected void setViewportComponent(Component component) {
    scrollPane.setViewportView(component);
    // The viewport takes the component's own border; any other component gets an empty border,
    // replacing one left by the previous view.
    if(component instanceof JComponent) {
      scrollPane.setViewportBorder(((JComponent) component).getBorder());
    }
    else {
      scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
    }
    // Each new view starts scrolled to the top-left corner; setTransaction may move it afterwards.
    scrollPane.getViewport().setViewPosition(new Point(0, 0));
  }

  private void setRowHeaderComponent(Component component) {
    scrollPane.setRowHeaderView(component);
  }

  private void setColumnHeaderComponent(Component component) {
    scrollPane.setColumnHeaderView(component);
  }

  protected void onCancel() {
    scrollPane.getViewport().setViewPosition(new Point(0, 0));
  }

  @Override
  public void clearViewer() {
    scrollPane.setViewportView(null);
    scrollPane.setRowHeaderView(null);
  }

  @Override
  public void addMouseListener2(MouseListener l) {
    scrollPane.addMouseListener(l);
  }

  @Override
  public JComponent getComponent() {
    return scrollPane;
  }

  @Override
  public final void selectRow(Transaction transaction, int row) {
    // Recorded before loading so refresh can repeat this exact selection.
    shownTransaction = transaction;
    shownRow = row;
    if(asyncLoading) {
      // load the viewer on a background thread and schedule a delayed update
      ViewerLoadTask viewerLoadTask;
      DelayedViewerUpdate delayedViewerUpdate;
      // All steps run under the lock so currentTask already names the new task when either
      // executor picks it up; clearing first removes the previous transaction's view during the
      // load.
      synchronized(lock) {
        viewerLoadTask = new ViewerLoadTask(this, transaction, row);
        delayedViewerUpdate = new DelayedViewerUpdate(this, viewerLoadTask);
        currentTask = viewerLoadTask;
        clearViewer();
        loaderExecutor.execute(viewerLoadTask);
        timeoutExecutor.execute(delayedViewerUpdate);
      }
    }
    else {
      // use the current thread to parse the body
      ViewerComponent renderer = loadViewer(transaction, row);
      // Exceptions from createViewer are already turned into a message viewer inside loadViewer,
      // so they do not escape here.
      onViewerLoaded(transaction, renderer);
    }
  }

  @Override
  public final void selectHit(ModelNodeHit hit) {
    if(asyncLoading) {
      synchronized (lock) {
        // While a load is in flight the hit is stored, not shown, because the view it targets does
        // not exist yet; only the latest hit is kept.
        if(currentTask != null) {
          pendingHit = hit;
          return;
        }
      }
    }

    // With synchronous loading, or with no load in flight, the hit is shown at once.
    showHit(hit);
  }

  /**
   * Does nothing here; a subclass that can locate hits in its view overrides it.
   */
  protected void showHit(ModelNodeHit hit) {}

  @Override
  public void refresh() {
    // Does nothing until a row has been selected.
    if(shownTransaction != null) {
      selectRow(shownTransaction, shownRow);
    }
  }

  /**
   * Shows the transaction again if it is the one on show, e.g. after it was edited.
   */
  @Override
  public void reloadTransaction(Transaction transaction) {
    if(transaction != null && transaction == shownTransaction) {
      refresh();
    }
  }

  ViewerComponent loadViewer(Transaction transaction, int row) {
    ViewerComponent renderer;
    // Any Exception from createViewer, such as a parse failure, becomes a message viewer from
    // createErrorViewer; Errors still propagate.
    try {
      renderer = createViewer(transaction, row);
    }
    catch(Exception e) {
      renderer = createErrorViewer(transaction, row, e);
    }
    return renderer;
  }

  private void startAsyncLoad(Transaction transaction, int row) {
    // load the viewer on a background thread and schedule a delayed update
    ViewerLoadTask viewerLoadTask;
    DelayedViewerUpdate delayedViewerUpdate;
    // Same queuing steps as the asynchronous branch of selectRow, under the same lock.
    synchronized(lock) {
      viewerLoadTask = new ViewerLoadTask(this, transaction, row);
      delayedViewerUpdate = new DelayedViewerUpdate(this, viewerLoadTask);
      currentTask = viewerLoadTask;
      clearViewer();
      loaderExecutor.execute(viewerLoadTask);
      timeoutExecutor.execute(delayedViewerUpdate);
    }
  }

  protected void onViewerLoaded(Transaction transaction, ViewerComponent renderer) {
    showingPlaceholder = false;
    if(renderer != null) {
      // onActivate is called before the parts are read and onDeactivate after they are installed.
      renderer.onActivate();
      setViewportComponent(renderer.getPrimary());
      setRowHeaderComponent(renderer.getSecondary());
      setColumnHeaderComponent(renderer.getTertiary());
      renderer.onDeactivate();
      // The stored hit is shown only when its node is this same transaction object; a hit for
      // another node stays pending.
      if(pendingHit != null && pendingHit.getNode() == transaction) {
        showHit(pendingHit);
        pendingHit = null;
      }
    }
    else {
      // A null renderer leaves an empty pane.
      clearViewer();
    }
  }

  protected final void showLoadingPanel() {
    // Repeated calls during one load do nothing until onViewerLoaded resets the flag.
    if(!showingPlaceholder) {
      showingPlaceholder = true;

      JPanel panel = new JPanel(new MigLayout("wrap,align center", "[]"));
      panel.setBackground(Color.white);
      JProgressBar progress = new JProgressBar();
      progress.setIndeterminate(true);
      panel.add(progress);

      setViewportComponent(panel);
      // Headers from the previous view are removed so only the indeterminate progress bar shows.
      setRowHeaderComponent(null);
      setColumnHeaderComponent(null);
    }
  }

  protected abstract ViewerComponent createViewer(Transaction transaction, int row);

  protected ViewerComponent createErrorViewer(Transaction transaction, int row, Throwable t) {
    long contentLength = 0;
    // With no response header contentLength stays 0, so the size comparison below can only pick
    // the incomplete-data messages if responseSize is negative.
    if(transaction.getResponseHeader() != null) {
      contentLength = transaction.getResponseHeader().getLongField("Content-Length");
    }
    long responseSize = transaction.getResponseSize();

    // An EOF with fewer bytes received than declared means a truncated body; e.g. Content-Length
    // 5000 with 1200 bytes received reports incomplete data once no body is being received,
    // otherwise a download in progress.
    if(t instanceof EOFException && responseSize < contentLength) {
      if(transaction.getStatus() != ProxyEventStatus.RECEIVING_REQUEST_BODY && transaction.getStatus() != ProxyEventStatus.RECEIVING_RESPONSE_BODY) {
        return createMessageViewer("Data is incomplete (" + sizeFormatter.format(responseSize) + " of " + sizeFormatter.format(contentLength)+ "). Please check the recording limits in the Recording Settings.");
      }
      else {
        return createMessageViewer("Please wait\u2026 Downloaded " + sizeFormatter.format(responseSize) + " of " + sizeFormatter.format(contentLength) + ".");
      }
    }
    else {
      // Any other failure, or an EOF with the full declared length present, is logged with its
      // stack trace and shown as a parse failure.
      logger.log(Level.WARNING, t.toString(), t);
      return createMessageViewer("Failed to parse data (" + t + ")");
    }
  }

  protected static ViewerComponent createMessageViewer(String message) {
    return new ViewerComponent(new JLabel(message));
  }

  @Override
  public final void setTransaction(final Transaction transaction) {
    // restore scroll position
    Point position = viewPositions.get(transaction);
    // Position is restored only when one was saved for this transaction; expansion only alongside
    // it, when the view is a JTreeTable and expansion state exists.
    if(position != null && scrollPane.getViewport() != null) {
      scrollPane.getViewport().setViewPosition(position);

      // restore expansion
      Component view = scrollPane.getViewport().getView();
      if(view != null && view instanceof JTreeTable && treeStateCache != null) {
        treeStateCache.restoreExpansion(transaction, (JTreeTable) view);
      }
    }
  }

  @Override
  public final void saveViewPosition(Transaction transaction) {
    // save scroll position
    if(scrollPane.getViewport() != null) {
      // Stored per transaction, replacing any earlier position saved for it.
      Point position = scrollPane.getViewport().getViewPosition();
      viewPositions.put(transaction, position);

      // save expansion
      Component view = scrollPane.getViewport().getView();
      if(view != null && view instanceof JTreeTable) {
        if(treeStateCache == null) {
          treeStateCache = new TreeExpansionState();
        }
        treeStateCache.saveExpansion(transaction, (JTreeTable) view);
      }
    }
  }

}
