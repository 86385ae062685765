/*
 * Shows a list of ContentFrames in one panel and picks the layout by count: nothing for zero, the
 * frame placed straight in the panel for one, and a tab pane holding every frame for two or more.
 * addFrame and removeFrame update the list and each frame's property listener, call updateLayout,
 * then notify ContainerListeners. Selection goes through selectIndex, which moves focus and fires
 * ChangeListeners. The constructor attaches mouse, drop, container and change listeners to the tab
 * pane. The frames list and layoutState must agree, so frames should change only through these
 * methods.
 */
package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public final class TabbedDesktopPane {
  private static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.lib.TabbedDesktopPane");

  private static final int STATE_EMPTY = 0;
  private static final int STATE_SINGLE = 1;
  private static final int STATE_TABBED = 2;

  private final JPanel container;
  final JTabbedPane tabbedPane;
  private int layoutState = STATE_EMPTY;

  private final List<ContentFrame> frames = new ArrayList<ContentFrame>();
  private int selectedIndex;

  private transient ChangeEvent changeEvent;
  private EventListenerList listeners = new EventListenerList();

  private final PropertyChangeListener frameListener;


  public TabbedDesktopPane(int placement) {
    frameListener = new TabSelectionListener(this);

    container = new JPanel();
    container.setLayout(new BorderLayout());
    UIUtils.addAquaContainerListener(container);
    UIUtils.enableLcdText(container);

    tabbedPane = new MyJTabbedPane(JTabbedPane.TOP);
    tabbedPane.putClientProperty("JPopupMenu.noMargin", Boolean.TRUE);
    tabbedPane.addMouseListener(new TabPopupListener(this));
    UIUtils.addAquaContainerListener(tabbedPane);
    UIUtils.styleFramesTabbedPane(tabbedPane);

    // The transfer handler gives the tab pane a drop target, so drags over a tab reach TabDropHandler.
    tabbedPane.setTransferHandler(new TransferHandler(null));

    try {
      // If adding the listener fails, only a warning is logged and the pane works without handling
      // drops on tabs.
      tabbedPane.getDropTarget().addDropTargetListener(new TabDropHandler(this));
    } catch (TooManyListenersException e) {
      LOG.warning("Failed to install drop target listener.");
    }

    tabbedPane.addContainerListener(new TabTitleSync(this, tabbedPane));

    tabbedPane.addChangeListener(new SelectedTabSync(this));
    updateLayout();
  }


  public final JComponent getComponent() {
    return container;
  }


  /**
   * Rebuilds the panel only when the frame count crosses a state boundary (0, 1, 2 or more). E.g.
   * going from three frames to two stays tabbed and changes nothing here, while two to one takes
   * the remaining frame out of the tabs and places it directly in the panel. Each rebuild selects
   * index 0, or -1 when empty, which moves focus and fires a change event.
   */
  private void updateLayout() {
    int count = frames.size();
    int state;
    state = count == 0 ? STATE_EMPTY : count == 1 ? STATE_SINGLE : STATE_TABBED;
    if (layoutState != state) {
      container.removeAll();
      tabbedPane.removeAll();

      layoutState = state;
      switch (layoutState) {
        case STATE_EMPTY:
          selectIndex(-1);
          break;
        case STATE_SINGLE:
          container.add((Component) frames.get(0), BorderLayout.CENTER);
          selectIndex(0);
          break;
        case STATE_TABBED:
          for (ContentFrame frame : frames) tabbedPane.add((Component) frame);
          selectIndex(0);
          container.add(tabbedPane, BorderLayout.CENTER);
          break;
      }
      container.validate();
      container.repaint();
    }
  }

  public final Component getSelectedComponent() {
    // Null when nothing is selected (index -1) or the index no longer fits the list.
    return selectedIndex >= 0 && selectedIndex < frames.size() ? (Component) frames.get(selectedIndex) : null;
  }


  /**
   * Returns the live list, not a copy; adding or removing through it skips the layout update and
   * listener events.
   */
  public final List<ContentFrame> getFrames() {
    return frames;
  }


  public final void addContainerListener(ContainerListener l) {
    listeners.add(ContainerListener.class, l);
  }



  private void removeContainerListener(ContainerListener l) {
    listeners.remove(ContainerListener.class, l);
  }


  /**
   * A veto of setClosed(false) drops the frame silently: it is not listed, shown or announced.
   * Otherwise the frame is listed and watched before the layout update, and ContainerListeners
   * hear of it last to first, with the panel as event source.
   */
  public final void addFrame(ContentFrame frame) {
    try {
      frame.setClosed(false);
    } catch (PropertyVetoException e) {
      return;
    }

    frames.add(frame);
    frame.addPropertyChangeListener(frameListener);

    // From two frames on, the tab is added here because updateLayout won't rebuild while the state
    // stays tabbed. At the switch from one frame to two, updateLayout adds every frame itself.
    if (layoutState == STATE_TABBED) {
      tabbedPane.add(frame.getComponent());
    }

    updateLayout();

    Component whatAdded = frame.getComponent();
    TabbedDesktopPane source = this;
    // Guaranteed to return a non-null array
    Object[] listeners = this.listeners.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length-2; i>=0; i-=2) {
      if (listeners[i]==ContainerListener.class) {
        ContainerEvent e = new ContainerEvent(container, ContainerEvent.COMPONENT_ADDED, whatAdded);
        ((ContainerListener)listeners[i+1]).componentAdded(e);
      }
    }
  }

  /**
   * Removing a frame not in the list only logs it with a stack trace. Otherwise the tab, the
   * property listener and the layout are updated before ContainerListeners and then
   * ChangeListeners are told.
   */
  public final void removeFrame(ContentFrame frame) {
    boolean removed = frames.remove(frame);
    if (removed) {
      if (layoutState == STATE_TABBED) {
        tabbedPane.remove(frame.getComponent());
      }

      frame.removePropertyChangeListener(frameListener);

      updateLayout();

      Component whatRemoved = frame.getComponent();
      TabbedDesktopPane source = this;
      // Guaranteed to return a non-null array
      Object[] listeners = this.listeners.getListenerList();
      // Process the listeners last to first, notifying
      // those that are interested in this event
      for (int i = listeners.length-2; i>=0; i-=2) {
        if (listeners[i]==ContainerListener.class) {
          ContainerEvent e = new ContainerEvent(container, ContainerEvent.COMPONENT_REMOVED, whatRemoved);
          ((ContainerListener)listeners[i+1]).componentRemoved(e);
        }
      }

      fireStateChanged();
    } else {
      LOG.log(Level.SEVERE, "Tried to remove already removed frame: " + frame, new Exception("Stack Trace"));
    }
  }


  /**
   * Walks from the end because removeFrame shrinks the list, so indices not yet visited stay
   * valid. Each removal fires its own events and may change the layout: e.g. keeping one of three
   * frames switches from tabs to the single-frame panel on the second removal.
   */
  public final void closeOthers(ContentFrame theFrame) {
    for (int i = frames.size() - 1; i >= 0; i--) {
      ContentFrame frame = frames.get(i);
      if (frame != theFrame) removeFrame(frame);
    }
  }


  public final void closeAll() {
    for (int i = frames.size() - 1; i >= 0; i--) {
      ContentFrame frame = frames.get(i);
      removeFrame(frame);
    }
  }


  public final void revalidate() {
    container.validate();
  }


  /**
   * Does nothing with zero or one frame, since only the tabbed layout has a tab selection to
   * change.
   */
  public final void selectFrame(ContentFrame theFrame) {
    if (layoutState == STATE_TABBED) {
      tabbedPane.setSelectedComponent(theFrame.getComponent());
      fireStateChanged();
    }
  }

  /**
   * Records the index and gives focus to the frame's initial focus component if it has one, or to
   * the panel when the index is out of range, as -1 is. A change event is fired in every case.
   */
  void selectIndex(int index) {
    selectedIndex = index;

    if (selectedIndex >= 0 && selectedIndex < frames.size()) {
      ContentFrame frame = frames.get(selectedIndex);
      Component component = frame.getInitialFocusComponent();
      if (component != null) component.requestFocusInWindow();
    } else {
      container.requestFocusInWindow();
    }

    fireStateChanged();
  }


  public final void addChangeListener(ChangeListener l) {
    listeners.add(ChangeListener.class, l);
  }



  private void removeChangeListener(ChangeListener l) {
    listeners.remove(ChangeListener.class, l);
  }


  /**
   * One ChangeEvent is created on first use and reused for every later notification.
   */
  private void fireStateChanged() {
    // Guaranteed to return a non-null array
    Object[] listeners = this.listeners.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length-2; i>=0; i-=2) {
      if (listeners[i]==ChangeListener.class) {
        // Lazily create the event:
        if (changeEvent == null)
          changeEvent = new ChangeEvent(this);
        ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
      }
    }
  }


  /**
   * Builds a fresh ContainerEvent, with the panel as source, for each interested listener.
   */
  private void fireComponentAdded(Component whatAdded) {
    // Guaranteed to return a non-null array
    Object[] listeners = this.listeners.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length-2; i>=0; i-=2) {
      if (listeners[i]==ContainerListener.class) {
        ContainerEvent e = new ContainerEvent(container, ContainerEvent.COMPONENT_ADDED,
                                    whatAdded);
        ((ContainerListener)listeners[i+1]).componentAdded(e);
      }
    }
  }


  private void fireComponentRemoved(Component whatRemoved) {
    // Guaranteed to return a non-null array
    Object[] listeners = this.listeners.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length-2; i>=0; i-=2) {
      if (listeners[i]==ContainerListener.class) {
        ContainerEvent e = new ContainerEvent(container, ContainerEvent.COMPONENT_REMOVED,
                                    whatRemoved);
        ((ContainerListener)listeners[i+1]).componentRemoved(e);
      }
    }
  }

  /**
   * Tab pane that keeps the frames tab style when the look and feel is updated.
   */
  private static final class MyJTabbedPane extends JTabbedPane {
    MyJTabbedPane(int placement) {
      super(placement);
    }

    @Override
    public void updateUI() {
      super.updateUI();
      UIUtils.styleFramesTabbedPane(this);
    }
  }

}
