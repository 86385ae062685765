/*
 * Swing panel that lists breakpoint hits on the left of a split pane and shows a view of the
 * selected hit on the right. addBreakpoint adds a hit to the tree model and registers the frame as
 * the hit's change listener. A change event from that hit removes it again, and when the model is
 * empty the frame tries to close itself. setBreakpoint chooses the right-hand view from the hit's
 * state and direction. Saving and node selection throw UnsupportedOperationException.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.MemoryJSplitPane;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.navigator.AbstractNavigator;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.frames.DeferredViewHolder;
import com.xk72.charles.gui.transaction.frames.TransactionViewFrame;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyVetoException;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BreakpointsFrame extends SavableJPanel implements NodeSelector, ChangeListener {

    private static final String DIVIDER_LOCATION_KEY = "BreakpointsFrame.DIVIDER_LOCATON";

    /**
     * Shown for undecided request hits; it is built as a SingleViewerEditorPanel.
     */
    BreakpointQueue requestBreakpointViewPanel;
    /**
     * Shown for undecided response hits; it is built as a DualViewerEditorPanel.
     */
    BreakpointQueue responseBreakpointViewPanel;
    TransactionViewFrame transactionViewFrame;
    private JSplitPane splitPane;
    private JPanel rightPanel;

    BreakpointsTreeModel builder;
    /**
     * The view last chosen for the right pane; it can be recorded before its component is shown.
     */
    private DeferredViewHolder currentViewPanel;

    AbstractNavigator<BreakpointHit> sequenceNav;

    public BreakpointsFrame() {
        super("Breakpoints");
        initComponents();
    }

    private void initComponents() {
        requestBreakpointViewPanel = new SingleViewerEditorPanel(this);
        responseBreakpointViewPanel = new DualViewerEditorPanel(this);
        transactionViewFrame = new TransactionViewFrame(this);

        splitPane = new MemoryJSplitPane(JSplitPane.HORIZONTAL_SPLIT, DIVIDER_LOCATION_KEY, 250);
        add(splitPane, BorderLayout.CENTER);

        builder = new BreakpointsTreeModel();
        sequenceNav = new BreakpointsTreeView(builder);
        sequenceNav.addListener(new BreakpointsSelectionListener(this));
        JScrollPane leftScrollPane = new JScrollPane(sequenceNav.getComponent());
        splitPane.add(leftScrollPane);

        rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        splitPane.add(rightPanel);
        splitPane.validate();
    }

    @Override
    public Component getInitialFocusComponent() {
        return null;
    }

    @Override
    protected void saveToFile(File file) {
        throw new UnsupportedOperationException("BreakpointsFrame does not support saving");
    }

    @Override
    public boolean select(ModelNode node) {
        throw new UnsupportedOperationException("BreakpointsFrame does not support select node");
    }

    @Override
    public void select(ModelNodeHit hit) {
        throw new UnsupportedOperationException("BreakpointsFrame does not support select node");
    }

    /**
     * Synchronized with removeBreakpoint, so the size check sees the model right after this add.
     * The first hit added to an empty model is selected at once, so its view opens without a
     * click.
     */
    public synchronized void addBreakpoint(final BreakpointHit breakpoint) {
        builder.addItem(breakpoint);
        breakpoint.addListener(this);
        if (builder.size() == 1) {
            sequenceNav.select(breakpoint);
        }
    }

    public synchronized void removeBreakpoint(BreakpointHit breakpoint) {
        builder.removeItem(breakpoint);
        breakpoint.removeListener(this);
        // When the last hit is removed, the frame asks to close; a veto is ignored and the frame
        // stays open.
        if (builder.isEmpty()) {
            try {
                setClosed(true);
            } catch (PropertyVetoException e) {
            }
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        removeBreakpoint((BreakpointHit) e.getSource());
    }

    /**
     * The decided state is checked first, so a decided hit goes to the transaction view whatever
     * its direction.
     */
    void setBreakpoint(BreakpointHit hit) {
        if (hit.isDecided()) {
            transactionViewFrame.show(hit.getTransaction());
            setCurrentViewPanel(transactionViewFrame);
        } else if (hit.getDirection() == 1) {
            requestBreakpointViewPanel.show(hit);
            setCurrentViewPanel(requestBreakpointViewPanel);
        } else {
            responseBreakpointViewPanel.show(hit);
            setCurrentViewPanel(responseBreakpointViewPanel);
        }
    }

    /**
     * Besides emptying the right pane and both editors, it resets currentViewPanel to null, so the
     * next setCurrentViewPanel call always swaps in its component.
     */
    public void clear() {
        rightPanel.removeAll();
        rightPanel.validate();
        rightPanel.repaint();
        requestBreakpointViewPanel.clear();
        responseBreakpointViewPanel.clear();
        currentViewPanel = null;
    }

    private void resetViews() {
        rightPanel.removeAll();
        rightPanel.validate();
        rightPanel.repaint();
        requestBreakpointViewPanel.clear();
        responseBreakpointViewPanel.clear();
        currentViewPanel = null;
    }

    public DeferredViewHolder getCurrentViewPanel() {
        return currentViewPanel;
    }

    /**
     * Setting the same view again does nothing. Otherwise the new view is recorded, but if the old
     * view is not yet ready the right pane is left as it is. view must be non-null to reach
     * getComponent.
     */
    public void setCurrentViewPanel(DeferredViewHolder view) {
        DeferredViewHolder oldView = currentViewPanel;
        if (oldView == view) {
            return;
        }
        currentViewPanel = view;
        if (oldView != null && !oldView.isReady()) {
            return;
        }
        rightPanel.removeAll();
        rightPanel.add(view.getComponent(), BorderLayout.CENTER);
        rightPanel.validate();
        rightPanel.repaint();
    }
}
