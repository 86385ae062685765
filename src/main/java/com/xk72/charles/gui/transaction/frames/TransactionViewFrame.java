/*
 * Frame for a single Transaction. It has a General details tree, request and response tabs through
 * TransactionTabs, Summary, Chart and Notes tabs, and a WebSocket messages tab that is present
 * only for WebSocket transactions. display records the transaction, shows or hides the WebSocket
 * tab and attaches model listeners. showHit jumps to the request or response viewer for a search
 * hit. The View menu gives the tabs shortcuts 1 to 6 and adds View As menus that reach the frame
 * through a TransactionAccessor.
 */
package com.xk72.charles.gui.transaction.frames;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.TreeSetup;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.NotesPanel;
import com.xk72.charles.gui.transaction.TransactionComponent;
import com.xk72.charles.gui.transaction.TransactionTabs;
import com.xk72.charles.gui.transaction.actions.ViewAsTypeMenu;
import com.xk72.charles.gui.transaction.general.GeneralPanel;
import com.xk72.charles.gui.transaction.general.TransactionDetails;
import com.xk72.charles.gui.transaction.viewers.websocket.WebSocketMessageViewer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public final class TransactionViewFrame extends AbstractTabbedModelViewFrame {

    /**
     * Package-visible, as are contentViewer and transaction.
     */
    final TransactionTabs viewers;

    /**
     * Each action looks up its component when clicked, so a viewer created later is still found.
     */
    private final AbstractAction notesAction = new AbstractAction("Notes") {
        @Override
        public void actionPerformed(ActionEvent e) {
            tabbedPane.setSelectedComponent(contentViewer.getComponent());
        }
    };
    private final AbstractAction requestAction = new AbstractAction("Request") {
        @Override
        public void actionPerformed(ActionEvent e) {
            tabbedPane.setSelectedComponent(viewers.getRequestViewer().getComponent());
        }
    };
    private final AbstractAction responseAction = new AbstractAction("Response") {
        @Override
        public void actionPerformed(ActionEvent e) {
            tabbedPane.setSelectedComponent(viewers.getResponseViewer().getComponent());
        }
    };

    NotesPanel contentViewer;

    private WebSocketMessageViewer websocketViewer;

    /**
     * volatile makes each write visible to reads on other threads.
     */
    volatile Transaction transaction;

    public TransactionViewFrame(NodeSelector selector) {
        super(selector);
        this.addGeneralTab(new TransactionDetails());

        JTreeTable table = ((GeneralPanel) generalPanel).getTable();
        // Hands expandTree a predicate that singles out the nodes named SSL or WebSockets; every
        // other node gives false.
        TreeSetup.expandTree(table.getTree(), false, 1, path -> {
            String name = ((DefaultTreeTableNode)path.getLastPathComponent()).getName();
            if ("SSL".equals(name) || "WebSockets".equals(name)) {
                return true;
            }
            return false;
        });

        // Tab order comes from this sequence: the WebSocket viewer is only created here, not
        // added, and Summary, Chart and Notes follow.
        viewers = new TransactionViewFrameTabs(this, tabbedPane);
        resetWebSocketViewer();
        addSummaryTab();
        addChartTab();
        resetContentViewer();
    }

    @Override
    public final boolean accepts(final Object value) {
        return value instanceof Transaction;
    }

    public final void setViewMode(final int mode) {
        // Mode 1 forces combined headers and body; any other mode uses the user's
        // combine-headers-and-body setting.
        if (mode == 1) {
            viewers.setCombined(true);
        } else {
            viewers.setCombined(CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isCombineHeadersAndBody());
        }
    }

    private void resetWebSocketViewer() {
        websocketViewer = new WebSocketMessageViewer();
    }

    private void setWebSocketVisible(boolean state) {
        // indexOfComponent returns -1 when the tab is absent. Calling again with the same state
        // changes nothing.
        int webSocketIndex = tabbedPane.indexOfComponent(websocketViewer.getComponent());
        if (webSocketIndex < 0) {
            if (state) {
                int summaryIndex = tabbedPane.indexOfComponent(summaryView.getComponent());
                // Inserted just before Summary: if Summary is at index 4, WebSocket takes 4 and
                // Summary moves to 5.
                tabbedPane.add(websocketViewer.getComponent(), websocketViewer.getTitle(), summaryIndex);
            }
        } else if (!state) {
            tabbedPane.remove(webSocketIndex);
        }
    }

    private void resetContentViewer() {
        contentViewer = new NotesPanel();
        tabbedPane.add(contentViewer.getComponent(), contentViewer.getTitle());
    }

    public final void showHit(final ModelNodeHit hit) {
        int where = hit.getWhere();

        TransactionComponent viewer = null;
        // A where of 1, 2 or 16 selects the request viewer, and 4 or 8 selects the response
        // viewer.
        switch (where) {
            case 1:
            case 2:
            case 16:
                viewer = viewers.getRequestViewer();
                break;
            case 4:
            case 8:
                viewer = viewers.getResponseViewer();
                break;
        }

        // The tab is selected first, then the viewer is given the hit to locate.
        tabbedPane.setSelectedComponent(viewer.getComponent());
        viewer.setNodeHit(hit);
    }

    @Override
    public final void clear() {
        super.clear();

        viewers.clear();
        contentViewer.clear();
        websocketViewer.clear();
    }

    @Override
    public final boolean isReady() {
        if (!super.isReady()) {
            return false;
        }

        // Readiness also clears all viewers, so each new transaction starts from empty tabs.
        clear();

        return true;
    }

    @Override
    protected final void display(Object value)
    {
        Transaction transaction = (Transaction) value;
        this.transaction = transaction;

        // Boolean.TRUE.equals treats a null flag as not WebSocket.
        boolean isWebSocket = Boolean.TRUE.equals(transaction.getWebSocket());
        setWebSocketVisible(isWebSocket);

        addListeners(new ModelNode[] { transaction });
    }

    @Override
    protected final void populateMenu(final ViewMenu viewMenu) {
        JMenuItem menuItem;

        // Shortcuts follow menu order: overview 1, request 2, response 3, summary 4, chart 5 and
        // notes 6.
        menuItem = viewMenu.add(overviewAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke('1', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        menuItem = viewMenu.add(requestAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke('2', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        menuItem = viewMenu.add(responseAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke('3', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        menuItem = viewMenu.add(summaryAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke('4', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        menuItem = viewMenu.add(chartAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke('5', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        menuItem = viewMenu.add(notesAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke('6', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        viewMenu.addSeparator();

        // A new accessor is built each time the menu is filled, and both View As menus share it.
        TransactionAccessor accessor = new TransactionAccessor(this);

        viewMenu.add(ViewAsTypeMenu.createRequestMenu(accessor));
        viewMenu.add(ViewAsTypeMenu.createResponseMenu(accessor));
    }
}
