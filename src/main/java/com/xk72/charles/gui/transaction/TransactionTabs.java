package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.awt.Component;
import java.util.List;

import javax.swing.JTabbedPane;

/**
 * The request and response tabs of a transaction frame: two tabs, or one "Contents" tab with the
 * request above the response when combined. The tabs go where the tabbed pane ended when this was
 * built.
 */
public abstract class TransactionTabs {

  private final JTabbedPane tabbedPane;
  private final int index;
  private final TransactionViewerPane requestPane;
  private final TransactionViewerPane responsePane;
  private final RequestResponsePanel combinedPanel;
  private boolean combined;

  public TransactionTabs(JTabbedPane tabbedPane) {
    this.tabbedPane = tabbedPane;
    // Tabs added later go after these; this set always starts at index.
    this.index = tabbedPane.getTabCount();

    List<TransactionViewer> requestViewers = TransactionViewers.createBasicViewers();
    // addAll is called on the returned lists, so they must be modifiable.
    requestViewers.addAll(TransactionViewers.createFullViewers());
    List<TransactionViewer> responseViewers = TransactionViewers.createMinimalViewers();
    responseViewers.addAll(TransactionViewers.createAllResponseViewers());

    requestPane = new TransactionViewerPane("Request", requestViewers, TransactionViewer.FLAG_REQUEST);
    responsePane = new TransactionViewerPane("Response", responseViewers, TransactionViewer.FLAG_RESPONSE);
    // The combined panel holds the same two panes, so each pane's component sits in one tab at a
    // time.
    combinedPanel = new RequestResponsePanel(requestPane, responsePane);
    addTabs();
  }

  /** Called after the tabs were rearranged, so the owner can show its transaction in them again */
  protected abstract void onSelectionChanged();

  /** The component that shows the request: its own tab, or the combined panel */
  public final TransactionComponent getRequestViewer() {
    return combined ? combinedPanel : requestPane;
  }

  /** The component that shows the response: its own tab, or the combined panel */
  public final TransactionComponent getResponseViewer() {
    return combined ? combinedPanel : responsePane;
  }

  public final void setCombined(boolean combined) {
    if (this.combined == combined) {
      return;
    }

    // A selected request or response tab stays selected in its new form.
    Component selected = tabbedPane.getSelectedComponent();
    boolean wasSelected = selected != null && (selected == requestPane.getComponent() || selected == responsePane.getComponent() || selected == combinedPanel.getComponent());

    // removeTabs reads the old combined value and addTabs the new one, so the flag changes between
    // them.
    removeTabs();
    this.combined = combined;
    addTabs();

    if (wasSelected) {
      // index is the first tab of the set: a selected response tab becomes the Contents tab, and a
      // selected Contents tab becomes the request tab.
      tabbedPane.setSelectedIndex(index);
    }
    // Called even when no tab of this set was selected.
    onSelectionChanged();
  }

  public final void clear() {
    requestPane.reset();
    responsePane.reset();
  }

  private void addTabs() {
    if (combined) {
      combinedPanel.installComponents();
      tabbedPane.insertTab(combinedPanel.getTitle(), null, combinedPanel.getComponent(), null, index);
    } else {
      tabbedPane.insertTab(requestPane.getTitle(), null, requestPane.getComponent(), null, index);
      tabbedPane.insertTab(responsePane.getTitle(), null, responsePane.getComponent(), null, index + 1);
    }
  }

  private void removeTabs() {
    if (combined) {
      tabbedPane.remove(combinedPanel.getComponent());
      // Frees the two sides so they can go back into tabs of their own.
      combinedPanel.clear();
    } else {
      tabbedPane.remove(requestPane.getComponent());
      tabbedPane.remove(responsePane.getComponent());
    }
  }
}
