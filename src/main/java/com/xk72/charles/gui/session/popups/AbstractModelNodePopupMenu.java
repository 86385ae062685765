/*
 * Builds a right-click menu for one or more session tree nodes each time it is shown. show clears
 * the menu, lets the subclass's prepare add items through the protected helpers, trims trailing
 * separators and displays the menu only if something was added. The helpers share the nodes,
 * navigator, focus manager and find dialog given at construction. The Ignore, SSL proxying and
 * tool items act on the location returned by the subclass's toLocation. Item listeners receive the
 * menu itself so they can call back into isIgnored, getIgnoreKey and the location methods.
 */
package com.xk72.charles.gui.session.popups;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.lib.actions.CollapsePathAction;
import com.xk72.charles.gui.lib.actions.ExpandPathAction;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.gui.session.actions.ClearAction;
import com.xk72.charles.gui.session.actions.ClearOthersAction;
import com.xk72.charles.gui.session.actions.ClearOthersSequenceAction;
import com.xk72.charles.gui.session.actions.FindInNodesAction;
import com.xk72.charles.gui.session.tables.SessionSequenceFilter;
import com.xk72.charles.gui.session.trees.ListNavigator;
import com.xk72.charles.gui.session.trees.SequenceNavigator;
import com.xk72.charles.gui.session.trees.SortableNavigator;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.CopyURLsAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.PathComposeAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.SwitchSequenceNavigatorAction;
import com.xk72.charles.gui.transaction.actions.SwitchStructureNavigatorAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeComparator;
import com.xk72.charles.model.Path;
import com.xk72.charles.ssl.SslProxyingSupport;
import com.xk72.charles.tools.LocationSelectingTool;
import com.xk72.charles.tools.LocationUsingTool;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.net.CategoryMatcher;
import com.xk72.net.Location;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public abstract class AbstractModelNodePopupMenu extends JPopupMenu {

    /**
     * May be null, in which case addPathActions leaves out the find item.
     */
    protected final AdvancedFindDialog findDialog;
    /**
     * The nodes the items act on; the single-node constructor wraps its node in a one-element
     * array.
     */
    protected ModelNode[] nodes;
    /**
     * May be null, in which case the switch, reorder and clear-others helpers add nothing.
     */
    protected Navigator<?> navigator;
    /**
     * May be null, in which case addFocus adds nothing.
     */
    final FocusManager focusManager;

    public AbstractModelNodePopupMenu(ModelNode node, final Navigator<?> navigator, FocusManager focusManager, AdvancedFindDialog findDialog) {
        this(new ModelNode[]{node}, navigator, focusManager, findDialog);
    }

    public AbstractModelNodePopupMenu(ModelNode[] nodes, Navigator<?> navigator, FocusManager focusManager, AdvancedFindDialog findDialog) {
        this.nodes = nodes;
        this.navigator = navigator;
        this.focusManager = focusManager;
        this.findDialog = findDialog;
    }

    /**
     * Rebuilds every item on each call, so ticks and labels reflect the current state of the nodes
     * and settings.
     */
    public void show(MouseEvent mouseevent) {
        if (getComponentCount() != 0) {
            removeAll();
        }
        prepare(mouseevent);
        Component component;
        // Drops separators left at the end, for example after a helper that follows a separator
        // added nothing; separators elsewhere stay.
        while (getComponentCount() > 0 && (component = getComponent(getComponentCount() - 1)) instanceof JPopupMenu.Separator) {
            remove(component);
        }
        // A menu with no items is not shown at all.
        if (getComponentCount() != 0) {
            show((Component) mouseevent.getSource(), mouseevent.getX(), mouseevent.getY());
        }
    }

    protected abstract void prepare(MouseEvent mouseevent);

    /**
     * Adds the copy, save, find and repeat items of a host or path node.
     */
    protected void addPathActions(Path path) {
        add(new CopyURLAction(path));
        add(new CopyURLsAction(path));
        add(new SaveTransactionsAction(path));
        // Export is built from the whole node selection, not just the given path.
        add(new ExportAction(nodes));
        if (findDialog != null) {
            add(new FindInNodesAction(findDialog, path));
        }

        addSeparator();
        add(new RepeatAction(path));
        add(new AdvancedRepeatAction(path));
        add(new PathComposeAction(path));
        add(new ValidateAction(path));
        add(new PublishAction(path));
    }

    /**
     * The structure view offers the sequence view and the other way round.
     */
    protected void addSwitchNavigator() {
        // A null navigator gets neither item; any other non-list navigator gets the structure
        // switch.
        if (navigator instanceof ListNavigator) {
            add(new SwitchSequenceNavigatorAction(nodes, navigator));
        } else if (navigator != null) {
            add(new SwitchStructureNavigatorAction(nodes, navigator));
        }
    }

    /**
     * Adds the reorder, Focus and Ignore items, then Clear and Clear Others, each group after a separator.
     */
    protected void addFocusAndClear() {
        addSeparator();
        // The second separator is added only when addReorder added something, so Focus is never
        // preceded by two separators in a row.
        if (addReorder()) {
            addSeparator();
        }
        addFocus();
        addIgnore();

        addSeparator();
        addClear();
        addClearOthers();
    }

    /**
     * @return has added focus?
     */
    protected boolean addFocus() {
        // Collects the nearest Host above each node in a set, so several nodes under the same host
        // yield one entry.
        if (focusManager != null) {
            Set<Host> hosts = new HashSet<Host>();
            for (ModelNode node : nodes) {
                Host host;
                if ((host = findHost(node)) != null) {
                    hosts.add(host);
                }
            }
            Host[] hostArray;
            // No Focus item when no node lies under a host.
            if ((hostArray = hosts.isEmpty() ? null : hosts.toArray(new Host[hosts.size()])) != null) {
                // The box starts ticked only if every host is already focused; with two hosts of
                // which one is focused it starts unticked.
                boolean allFocussed = true;
                for (Host host : hostArray) {
                    allFocussed = allFocussed && focusManager.isFocused(host);
                }
                JCheckBoxMenuItem item = new JCheckBoxMenuItem("Focus");
                item.setSelected(allFocussed);
                item.addItemListener(new FocusItemListener(this, hostArray));
                add(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same host collection as addFocus, returning null instead of an empty array.
     */
    private Host[] findHosts() {
        Set<Host> hosts = new HashSet<Host>();
        for (ModelNode node : nodes) {
            Host host;
            if ((host = findHost(node)) != null) {
                hosts.add(host);
            }
        }
        if (hosts.isEmpty()) {
            return null;
        } else {
            return hosts.toArray(new Host[hosts.size()]);
        }
    }

    /**
     * Walks up from the node itself through getParent, so a Host returns itself and a node with no
     * Host above it returns null.
     */
    private Host findHost(ModelNode node) {
        while (node != null) {
            if (node instanceof Host) {
                return (Host) node;
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * @return has added reorders?
     */
    protected boolean addReorder() {
        // Only a sortable navigator model gets these items; its component is then cast to JTree,
        // so any other component type throws ClassCastException.
        if (navigator != null && navigator.getModel() instanceof SortableNavigator) {
            boolean added = false;
            JTree list = (JTree) navigator.getComponent();
            // The Sort By menu needs one common parent, compared by reference. Any node with a
            // different parent clears it, so paths under two hosts give no menu; an empty
            // selection gives none either.
            ModelNode parent = nodes.length != 0 ? nodes[0].getParent() : null;
            for (int i = 1; i < nodes.length; i++) {
                ModelNode next = nodes[i].getParent();
                if (next != parent) {
                    parent = null;
                    break;
                }
            }
            if (parent != null) {
                ModelNode selectedParent = parent;
                SortableNavigator tree = (SortableNavigator) navigator.getModel();
                Comparator c = tree.getComparator(selectedParent);
                JMenu reorderMenu = new JMenu("Sort By");
                for (ModelNodeComparator comparator : ModelNodeComparator.values()) {
                    JCheckBoxMenuItem item = new JCheckBoxMenuItem(comparator.getName());
                    // A sort item is ticked when the tree's current comparator for this parent is
                    // the very same object as the item's comparator.
                    item.setSelected(c == comparator.getComparator());
                    item.addItemListener(new SortItemListener(this, tree, selectedParent, comparator));
                    reorderMenu.add(item);
                }
                add(reorderMenu);
                added = true;
            }
            TreePath[] paths;
            // Expand and collapse are added together, only when the tree has a selection and the
            // expand action reports itself applicable.
            if ((paths = list.getSelectionPaths()) != null) {
                if (ExpandPathAction.isApplicable(list, paths)) {
                  ExpandPathAction expand=new ExpandPathAction(list, paths);
                  add(expand);
                  add(new CollapsePathAction(list,paths));
                    added = true;
                }
            }
            return added;
        } else {
            return false;
        }
    }

    protected void addIgnore() {
        JCheckBoxMenuItem item;
        (item = new JCheckBoxMenuItem("Ignore")).setSelected(isIgnored());
        item.addItemListener(new IgnoreItemListener(this));
        add(item);
    }

    protected void addClear() {
        add(new ClearAction(nodes));
    }

    protected void addClearOthers() {
        // Sequence-style navigators get the sequence variant, ListNavigator gets the tree variant,
        // and any other navigator gets neither.
        if (navigator instanceof SessionSequenceFilter || navigator instanceof SequenceNavigator) {
            add(new ClearOthersSequenceAction(nodes));
        } else if (navigator instanceof ListNavigator) {
            add(new ClearOthersAction(nodes));
        }
    }

    /**
     * May return null; toLocations then gives an empty collection, and the tool helpers pass the
     * null on to the tools.
     */
    protected abstract Location toLocation();

    protected Collection<Location> toLocations() {
        Location location;
        if ((location = toLocation()) != null) {
            return Collections.singleton(location);
        } else {
            return Collections.emptyList();
        }
    }

    protected boolean isIgnored() {
        // Checks each location from getIgnoreKey against the ignore patterns and stops at the
        // first match; an empty key counts as not ignored.
        LocationPatternConfiguration ignoreHosts = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getIgnoreHosts();
        for (Location location : getIgnoreKey()) {
            if (CategoryMatcher.matches(location, ignoreHosts.getLocationPatterns())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The locations the Ignore item tests, adds and removes; subclasses can override this to cover
     * more than toLocation.
     */
    protected Collection<Location> getIgnoreKey() {
        return toLocations();
    }

    protected boolean isSelectedLocation(LocationSelectingTool tool) {
        return tool.isSelectedLocation(toLocation());
    }

    protected void selectLocation(LocationSelectingTool tool) {
        tool.selectLocation(toLocation());
    }

    protected void deselectLocation(LocationSelectingTool tool) {
        tool.deselectLocation(toLocation());
    }

    protected void useLocation(LocationUsingTool tool) {
        tool.useLocation(toLocation());
    }

    protected boolean isUsingLocation(LocationUsingTool tool) {
        return tool.isUsingLocation(toLocation());
    }

    /**
     * Adds one checkbox for each LocationSelectingTool in the registered tool list, ticked when
     * that tool already selects this menu's location.
     */
    protected void addSelectingTools() {
        List tools = CharlesContext.getInstance().getAllTools();
        for (int i = 0; i < tools.size(); i++) {
            CharlesTool tool;
            if ((tool = (CharlesTool) tools.get(i)) instanceof LocationSelectingTool) {
                LocationSelectingTool selecting = (LocationSelectingTool) tool;
                JCheckBoxMenuItem item;
                (item = new JCheckBoxMenuItem(selecting.getName())).setSelected(isSelectedLocation(selecting));
                item.addItemListener(new SelectingToolItemListener(this, selecting));
                add(item);
            }
        }
    }

    protected void addSSLProxyingSelector() {
        // An empty selection gets no SSL items.
        if (nodes.length > 0) {
            Location location = toLocation();
            SslProxyingSupport sps = new SslProxyingSupport();
            // The current setting is read once here. The status item is disabled, so it only works
            // as a label showing that state.
            boolean enabled = sps.isSelectedLocation(location);
            JMenuItem status = new JMenuItem(enabled ? "SSL Proxying: Enabled" : "SSL Proxying: Disabled");
            status.setEnabled(false);
            add(status);

            // Labelled with the opposite of the current state; the listener gets both items and
            // the location.
            final JMenuItem toggle = new JMenuItem(enabled ? "Disable SSL Proxying" : "Enable SSL Proxying");
            toggle.addActionListener(new SslToggleListener(this, sps, location, toggle, status));
            add(toggle);
            // The toggle is clickable only while SSL decryption is switched on in the proxy
            // configuration.
            toggle.setEnabled(CharlesContext.getInstance().getConfiguration().getProxyConfiguration().isDecryptSSL());
        }
    }

    protected void addUsingTools() {
        List tools = CharlesContext.getInstance().getAllTools();
        for (int i = 0; i < tools.size(); i++) {
            CharlesTool tool;
            if ((tool = (CharlesTool) tools.get(i)) instanceof LocationUsingTool) {
                addLocationUsingTool((LocationUsingTool) tool);
            }
        }
    }

    protected void addLocationUsingTool(LocationUsingTool tools) {
        JCheckBoxMenuItem item;
        (item = new JCheckBoxMenuItem(tools.getName() + "…")).setSelected(isUsingLocation(tools));
        item.addItemListener(new LocationToolItemListener(this, tools));
        add(item);
    }
}
