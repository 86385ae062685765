/*
 * Builds the context menu for several selected nodes from the shared base menu. The groups are
 * copy, save, export and navigator switching, then repeat, validate and publish, then focus and
 * clear. Every action is given the whole node array. Diff is added only for exactly two
 * Transaction nodes. Because there is no single location, tool and SSL proxying items are left
 * out.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyURLsAction;
import com.xk72.charles.gui.transaction.actions.DiffAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Context menu for a selection of several nodes. It has no single location, so the tools and SSL
 * proxying items are left out; Ignore covers the location of every node.
 */
public class MultipleNodePopupMenu extends AbstractModelNodePopupMenu {

    public MultipleNodePopupMenu(ModelNode[] nodes, Navigator<?> list, FocusManager manager, AdvancedFindDialog findDialog) {
        super(nodes, list, manager, findDialog);
    }

    @Override
    protected void prepare(MouseEvent mouseevent) {
        add(new CopyURLsAction(nodes));
        add(new SaveTransactionsAction(nodes));
        add(new ExportAction(nodes));
        addSwitchNavigator();

        addSeparator();
        add(new RepeatAction(nodes));
        add(new AdvancedRepeatAction(nodes));
        add(new ValidateAction(nodes));
        add(new PublishAction(nodes));
        // two transactions can be compared
        if (nodes.length == 2 && nodes[0] instanceof Transaction && nodes[1] instanceof Transaction) {
            // Diff gets the same two-element array that was just checked, so both nodes are
            // transactions.
            add(new DiffAction(nodes));
        }

        addFocusAndClear();
    }

    @Override
    protected Location toLocation() {
        // A selection of several nodes has no one location, so null is returned here.
        return null;
    }

    @Override
    protected Collection<Location> getIgnoreKey() {
        // Nodes without a location are skipped. Three nodes, one of them without a location, give
        // a list of two. When no node has a location the list is empty rather than null.
        List<Location> locations = new ArrayList<Location>();
        for (ModelNode node : nodes) {
            Location location = node.toLocation();
            if (location != null) {
                locations.add(location);
            }
        }
        return locations;
    }
}
