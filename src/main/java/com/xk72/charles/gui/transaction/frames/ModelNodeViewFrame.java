/*
 * Base frame for model-node views with General, Summary and Chart tabs. display attaches listeners
 * to one node or to an array of nodes, and the View menu gives those tabs shortcuts 1 to 3.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.general.TransactionDetailsBase;
import com.xk72.charles.model.ModelNode;

import java.awt.Toolkit;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public abstract class ModelNodeViewFrame extends AbstractTabbedModelViewFrame {

    public ModelNodeViewFrame(NodeSelector selector) {
        super(selector);

        // Tabs appear in call order. createDetailsPanel runs inside this constructor, before any
        // subclass fields are initialised.
        this.addGeneralTab(createDetailsPanel());
        this.addSummaryTab();
        this.addChartTab();
    }

    protected abstract TransactionDetailsBase createDetailsPanel();

    @Override
    protected final void display(Object value)
    {
        // A single value is wrapped in a one-element array; any other type fails the ModelNode
        // cast.
        if (value instanceof ModelNode[]) {
            addListeners((ModelNode[])value);
        } else {
            addListeners(new ModelNode[] { (ModelNode)value });
        }
    }

    @Override
    protected final void populateMenu(final ViewMenu viewMenu) {
        JMenuItem menuItem;

        menuItem = viewMenu.add(overviewAction);
        // getMenuShortcutKeyMaskEx gives the platform's shortcut modifier, Command on macOS and
        // Ctrl elsewhere.
        menuItem.setAccelerator(KeyStroke.getKeyStroke('1', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        menuItem = viewMenu.add(summaryAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke('2', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        menuItem = viewMenu.add(chartAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke('3', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    }
}
