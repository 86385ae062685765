/*
 * Collects find settings from a Swing form and runs a SearchJob over a session, shown in a tree
 * backed by HitsTreeModel. The settings are the query, the regex, case and whole-word flags, the
 * scope, and which parts of each transaction to search. The constructor builds the form and
 * registers the dialog on the session, so that node removals reach NodeRemovedTask on the event
 * thread. It also binds the keys for next, previous, close and open. search() clears the old hits,
 * locks the buttons and starts the job with a SearchState callback, and searchCompleted() pushes
 * the options into the history combo box. Next and previous walk the hits tree depth-first,
 * wrapping around, and stop only on leaves, which are cast to ModelNodeHit.
 */
package com.xk72.charles.gui.find;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.TableRowDialogs;
import com.xk72.charles.gui.lib.tree.TreeModelTextProvider;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.trees.SessionTreeCellRenderer;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Takes both child and descendant model events; the child callbacks forward to the descendant
 * ones, so a removal is the only event that does any work.
 */
public class AdvancedFindDialog extends JDialog implements ModelListener, ModelDescendantListener {

    /**
     * Once an insert pushes the history past 50 entries, addToHistory drops the bottom (oldest)
     * entry.
     */
    private static final int MAX_HISTORY_SIZE = 50;

    private final CharlesFrame owner;
    /**
     * Supplies the session, the selected node for the Selected scope, and the view that revealHit
     * brings forward and selects in.
     */
    final AbstractSessionFrame sessionFrame;
    final JButton findButton;
    final JButton nextButton;
    final JButton previousButton;
    /**
     * Editable, so the selected item is either a FindHistoryItem picked from the list or a plain
     * String typed by the user; buildOptions handles both.
     */
    final JComboBox<FindHistoryItem> input;
    final JCheckBox caseSensitive;
    final JCheckBox wholeWords;
    final JCheckBox regEx;
    final JCheckBox whereRequestHeader;
    final JCheckBox whereRequestBody;
    final JCheckBox whereResponseHeader;
    final JCheckBox whereResponseBody;
    final JCheckBox whereURL;
    final JRadioButton scopeSession;
    final JRadioButton scopeSelection;
    final JRadioButton scopePath;
    final JTextField path;
    final JLabel statusLabel;
    final JTree tree;

    /**
     * The leaves of this model are treated as ModelNodeHit by the next/previous walkers, by
     * ShowHitAction and by the reveal path.
     */
    final HitsTreeModel hitsTreeModel;

    /**
     * Built with this dialog, so the running SearchJob can reach the dialog through the
     * SearchCallback interface.
     */
    private final SearchCallback callback = new SearchState(this);

    public AdvancedFindDialog(CharlesFrame owner, AbstractSessionFrame sessionFrame) {
        // Passing a null owner leaves the dialog unowned instead of attaching it to the
        // CharlesFrame; the title uses the session frame's name.
        super((Frame)null, "Find in " + sessionFrame.getName());
        this.owner = owner;
        this.sessionFrame = sessionFrame;

        // Component events of the main frame go to DialogHideListener, which is given this dialog.
        owner.addComponentListener(new DialogHideListener(this));

        Session session = sessionFrame.getSession();
        // Listening for descendant events as well as child events lets the dialog hear about
        // removals anywhere under the session, not just at its top level.
        session.addModelDescendantListener(this);
        session.addModelListener(this);

        input = new JComboBox<>();
        input.setEditable(true);
        // setVisible later calls selectAll on this editor.
        input.setEditor(new FindComboBoxEditor(this));
        input.addItemListener(new HistoryItemListener(this));

        caseSensitive = new MyCompactCheckBox("Case sensitive");
        wholeWords = new MyCompactCheckBox("Whole words only");
        regEx = new MyCompactCheckBox("Regular expression");

        ButtonGroup group = new ButtonGroup();

        scopeSession = new JRadioButton("Session");
        scopeSelection = new JRadioButton("Selected");
        scopePath = new JRadioButton("Path");
        path = new JTextField(20);
        // Starts disabled because Session is the default scope; PathToggleListener on the Path
        // radio reacts when that radio changes state.
        path.setEnabled(false);

        group.add(scopeSession);
        group.add(scopeSelection);
        group.add(scopePath);

        scopeSession.setSelected(true);

        scopePath.addItemListener(new PathToggleListener(this));

        whereRequestHeader = new JCheckBox("Request Header");
        whereRequestBody = new JCheckBox("Request Body");
        whereResponseHeader = new JCheckBox("Response Header");
        whereResponseBody = new JCheckBox("Response Body");
        whereURL = new JCheckBox("Request URL");

        // With all five targets checked, a fresh dialog builds a where mask of 1+2+4+8+16 = 31.
        whereRequestHeader.setSelected(true);
        whereRequestBody.setSelected(true);
        whereResponseHeader.setSelected(true);
        whereResponseBody.setSelected(true);
        whereURL.setSelected(true);

        Container pane = getContentPane();
        pane.setLayout(new MigLayout("wrap,fill", "[]"));

        JLabel label = new JLabel("Text to find:");
        pane.add(label, "aligny top,label,split 3");

        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(input);
        panel.add(FormUtils.createHelpText("* matches any string, ? matches any character, \\ escapes *, ? and \\"));
        pane.add(panel, "aligny top,growx");

        panel = new JPanel(new MigLayout("wrap,ins 0", "[]"));
        panel.add(regEx);
        panel.add(caseSensitive);
        panel.add(wholeWords);
        pane.add(panel, "aligny top");

        panel = new JPanel(new MigLayout("ins r", "[][][][fill,grow]"));
        panel.setBorder(FormUtils.titledBorder("Scope"));
        panel.add(scopeSession);
        panel.add(scopeSelection);
        panel.add(scopePath);
        panel.add(path);

        pane.add(panel, "growx");

        panel = new JPanel(new MigLayout("ins r", "[fill,grow]"));
        panel.setBorder(FormUtils.titledBorder("Search In"));
        panel.add(whereURL);
        panel.add(whereRequestHeader);
        panel.add(whereRequestBody);
        panel.add(whereResponseHeader);
        panel.add(whereResponseBody);
        pane.add(panel, "growx");

        // The menu shortcut mask is the platform's command key, so Next is Command-G on macOS and
        // Ctrl-G elsewhere; Previous adds Shift. The tooltip is built from the modifier text
        // followed by the key text.
        final KeyStroke nextKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        // This action calls findNextHit only, which selects the hit in the results tree; unlike
        // findNext, it does not reveal the hit in the session frame.
        CharlesAction nextAction = new CharlesAction("Next", null, "Next (" + InputEvent.getModifiersExText(nextKeyStroke.getModifiers()) + KeyEvent.getKeyText(nextKeyStroke.getKeyCode()) + ")") {
            @Override
            public void actionPerformed(ActionEvent e) {
                findNextHit();
            }
        };

        final KeyStroke previousKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);
        CharlesAction previousAction = new CharlesAction("Previous", null, "Previous (" + InputEvent.getModifiersExText(previousKeyStroke.getModifiers()) + KeyEvent.getKeyText(previousKeyStroke.getKeyCode()) + ")") {
            @Override
            public void actionPerformed(ActionEvent e) {
                findPreviousHit();
            }
        };

        statusLabel = new JLabel("");
        nextButton = new JButton(nextAction);
        previousButton = new JButton(previousAction);
        // Both start disabled, and search() disables them again whenever a new search starts.
        nextButton.setEnabled(false);
        previousButton.setEnabled(false);
        findButton = new JButton("Find");
        JButton cancelButton = new JButton("Cancel");

        pane.add(statusLabel, "split 5,growx");
        pane.add(nextButton, "wmin button");
        pane.add(previousButton, "wmin button");
        pane.add(cancelButton, "tag cancel");
        pane.add(findButton, "tag ok,gaptop u,gapbottom u");

        nextButton.addActionListener(new NextButtonListener(this));
        previousButton.addActionListener(new PreviousButtonListener(this));
        cancelButton.addActionListener(new CancelButtonListener(this));
        findButton.addActionListener(new FindActionListener(this));

        hitsTreeModel = new HitsTreeModel(session);

        // Asks the model for a node's label when the model implements TreeModelTextProvider, and
        // otherwise uses JTree's default text.
        tree = new JTree(hitsTreeModel) {
            @Override
            public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                if (treeModel instanceof TreeModelTextProvider) {
                    return ((TreeModelTextProvider)treeModel).getDisplayText(value, selected, expanded, leaf, row, hasFocus);
                } else {
                    return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
                }
            }
        };

        tree.setShowsRootHandles(true);
        // The root is hidden, so root handles are turned on to let the top-level nodes expand.
        tree.setRootVisible(false);
        tree.setCellRenderer(new SessionTreeCellRenderer());
        tree.addTreeExpansionListener(new TreeExpansionHandler());
        tree.addMouseListener(new TreeMouseListener(this));
        pane.add(new JScrollPane(tree), "push,grow");

        // Enter runs Find through the default button, except when the tree has focus. There, the
        // tree's own Enter binding, set further down, is found first and opens the hit.
        getRootPane().setDefaultButton(findButton);
        // Binding on the root pane for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these keys work
        // wherever the focus is inside the dialog.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(nextKeyStroke, "next");
        getRootPane().getActionMap().put("next", nextAction);
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(previousKeyStroke, "previous");
        getRootPane().getActionMap().put("previous", previousAction);

        final KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke("ESCAPE");
        final CloseDialogAction escapeAction = new CloseDialogAction(this);

        // Command-W closes the dialog only when the macOS integration is available; Escape closes
        // it everywhere.
        if (MacOSManager.isAvailable()) {
            getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "close");
        }
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKeyStroke, "close");
        getRootPane().getActionMap().put("close", escapeAction);

        // A component's own input map is searched before the root pane's, so the tree's Escape is
        // rebound here to close the dialog instead of being taken by the tree.
        tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKeyStroke, "escape");
        tree.getActionMap().put("escape", escapeAction);

        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
        tree.getActionMap().put("open", new OpenSelectedHitAction(this, owner));

        pack();
        // Widens the packed size by 100 px and heightens it by 30 px before the minimum size is
        // locked.
        setSize(getWidth() + 100, getHeight() + 30);

        TableRowDialogs.lockMinimumSize(this);

        setResizable(true);
        // Places the dialog 20 px right of and 20 px below the main frame's top-left corner.
        setLocation((int)owner.getLocation().getX() + 20, (int)owner.getLocation().getY() + 20);
    }

    /**
     * Reads the form into a FindOptions. The where mask uses bit 1 for request header, 2 for
     * request body, 4 for response header, 8 for response body and 16 for URL. For example, with
     * only the two bodies checked the mask is 2|8 = 10. The path text is passed along whatever the
     * scope.
     */
    private FindOptions buildOptions() {
        Object selectedItem = input.getSelectedItem();
        String query = null;
        // A picked history entry contributes its stored query; otherwise the selection is the
        // String the user typed.
        if (selectedItem instanceof FindHistoryItem) {
            query = ((FindHistoryItem)selectedItem).getQuery();
        } else {
            query = (String)selectedItem;
        }
        // bit flags selecting the parts of each transaction to search
        int where = 0;
        where |= whereRequestHeader.isSelected() ? 1 : 0;
        where |= whereRequestBody.isSelected() ? 2 : 0;
        where |= whereResponseHeader.isSelected() ? 4 : 0;
        where |= whereResponseBody.isSelected() ? 8 : 0;
        where |= whereURL.isSelected() ? 16 : 0;
        // If neither Session nor Selected is chosen, the scope falls through to PATH.
        FindOptions.Scope scope =
                scopeSession.isSelected() ? FindOptions.Scope.SESSION :
                        scopeSelection.isSelected() ? FindOptions.Scope.SELECTION :
                                FindOptions.Scope.PATH;
        return new FindOptions(
                caseSensitive.isSelected(),
                wholeWords.isSelected(),
                regEx.isSelected(),
                where,
                query,
                scope,
                path.getText()
        );
    }

    /**
     * Reverses buildOptions using the same bits (0x10 is 16, the URL bit). For example, where = 10
     * checks the two body boxes and clears the other three. Selecting one radio deselects the
     * others through their ButtonGroup.
     */
    private void applyOptions(FindOptions options) {
        regEx.setSelected(options.isRegex());
        caseSensitive.setSelected(options.isCaseSensitive());
        wholeWords.setSelected(options.isWholeWords());
        whereRequestHeader.setSelected((options.getWhere() & 1) != 0);
        whereRequestBody.setSelected((options.getWhere() & 2) != 0);
        whereResponseHeader.setSelected((options.getWhere() & 4) != 0);
        whereResponseBody.setSelected((options.getWhere() & 8) != 0);
        whereURL.setSelected((options.getWhere() & 0x10) != 0);
        switch (options.getScope()) {
            case PATH:
                scopePath.setSelected(true);
                break;
            case SELECTION:
                scopeSelection.setSelected(true);
                break;
            case SESSION:
                scopeSession.setSelected(true);
                break;
        }
        path.setText(options.getPath());
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Selects all of the editor's text each time the dialog is shown, so typing replaces
            // the previous query.
            input.getEditor().selectAll();
        }
    }

    /**
     * Switches to Path scope and throws away the old hits and status; it does not start a search.
     */
    public void setPath(String path) {
        scopePath.setSelected(true);
        this.path.setText(path);
        hitsTreeModel.clear();
        statusLabel.setText("");
    }

    /**
     * Start a search with the given options.
     */
    public void search(FindOptions options) {
        // clear previous results
        hitsTreeModel.clear();

        // prepare to start find job
        ModelNode sns;
        // SESSION and PATH both search from the whole session, and the path itself goes to the job
        // inside options; SELECTION starts from the frame's selected node.
        if (options.getScope() == FindOptions.Scope.SESSION) {
            sns = sessionFrame.getSession();
        } else if (options.getScope() == FindOptions.Scope.PATH) {
            sns = sessionFrame.getSession();
        } else {
            sns = sessionFrame.getSelectedModelNode();
        }
        // Puts the dialog into a busy state before the job starts; this method itself never
        // re-enables the buttons or resets the cursor.
        statusLabel.setText("Searching\u2026");
        nextButton.setEnabled(false);
        previousButton.setEnabled(false);
        findButton.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            new SearchJob(callback, options, sns).execute();
        } catch (RuntimeException e) {
            CharlesContext.getInstance().error(e.getMessage());
        }
    }

    /**
     * Moves the options to the top of the history, replacing any entry whose options are equal. If
     * the match is already at index 0, the method returns at once, so that entry keeps its old
     * result count. For example, with history [A, B, C] and options equal to C's, C is removed and
     * a new item is inserted, giving [C', A, B].
     */
    private void addToHistory(FindOptions options, int resultCount) {
        for (int i = 0; i < input.getItemCount(); i ++) {
            FindHistoryItem my;
            if ((my = input.getItemAt(i)).getOptions().equals(options)) {
                // already in the history
                if (i == 0) {
                    // already at the top
                    return;
                } else {
                    // remove the old value, re-add below
                    if (input.getSelectedIndex() == i) {
                        input.setSelectedItem(my.getQuery());
                    }
                    input.removeItemAt(i);
                    // Removal shifts the next item into slot i; stepping i back makes the loop
                    // check that item instead of skipping it.
                    i--;
                }
            }
        }
        input.insertItemAt(new FindHistoryItem(options, resultCount), 0);
        if (input.getItemCount() > MAX_HISTORY_SIZE) {
            input.removeItemAt(input.getItemCount() - 1);
        }
    }

    /**
     * Selects the next hit in the results tree and then shows it in the session view; does nothing
     * when no leaf is found.
     */
    public void findNext() {
        ModelNodeHit hit = findNextHit();
        if (hit != null) {
            revealHit(hit);
        }
    }

    /**
     * Reveal a ModelNodeHit in the client (bring the client to front and select the hit in the view)
     */
    private void revealHit(ModelNodeHit hit) {
        // Makes the main frame visible, brings the session frame forward and selects the hit
        // there.
        if (sessionFrame != null) {
            owner.setVisible(true);
            owner.bringToFront(sessionFrame);
            sessionFrame.select(hit);
        }
    }

    /**
     * Starts from the selected path, or from the root when nothing is selected, and steps with
     * nextPath until it reaches a leaf. Each arrival at the root path is counted, including the
     * start. A second arrival means a full cycle found no leaf, so the method returns null.
     * Starting from the last leaf, the walk passes the root once and wraps to the first leaf.
     */
    final ModelNodeHit findNextHit() {
        TreeModel model = tree.getModel();
        TreePath current = tree.getSelectionPath();
        if (current == null) {
            current = new TreePath(model.getRoot());
        }
        int rootCount = 0;
        do {
            if (current.getParentPath() == null) {
                rootCount ++;
                if (rootCount > 1) {
                    // nothing found
                    return null;
                }
            }
            current = nextPath(model, current);
        } while (!model.isLeaf(current.getLastPathComponent()));

        tree.setSelectionPath(current);
        tree.scrollPathToVisible(current);
        // Moves focus to the tree so its Enter and Escape bindings apply to the new selection.
        tree.requestFocusInWindow();

        return (ModelNodeHit)current.getLastPathComponent();
    }

    /**
     * Gives the preorder successor: the first child if there is one, or else the next sibling of
     * the nearest node on the path that has one. After the last node it wraps to the root path. In
     * root→[A→[a1,a2], B→[b1]], a2 has no later sibling, so the walk climbs to A, whose next
     * sibling is B.
     */
    private static TreePath nextPath(TreeModel model, TreePath current) {
        Object o = current.getLastPathComponent();
        if (model.getChildCount(o) > 0) {
            return current.pathByAddingChild(model.getChild(o, 0));
        } else {
            TreePath parentPath = current.getParentPath();
            Object child = o;
            while (parentPath != null) {
                Object parent = parentPath.getLastPathComponent();
                int i = model.getIndexOfChild(parent, child);
                if (i + 1 < model.getChildCount(parent)) {
                    return parentPath.pathByAddingChild(model.getChild(parent, i + 1));
                } else {
                    parentPath = parentPath.getParentPath();
                    child = parent;
                }
            }
            return new TreePath(model.getRoot());
        }
    }

    public void findPrevious() {
        ModelNodeHit hit = findPreviousHit();
        if (hit != null) {
            revealHit(hit);
        }
    }

    /**
     * Mirrors findNextHit using previousPath, with the same rule: a second visit to the root ends
     * the search with null.
     */
    final ModelNodeHit findPreviousHit() {
        TreeModel model = tree.getModel();
        TreePath current = tree.getSelectionPath();
        if (current == null) {
            current = new TreePath(model.getRoot());
        }
        int rootCount = 0;
        do {
            if (current.getParentPath() == null) {
                rootCount ++;
                if (rootCount > 1) {
                    // nothing found
                    return null;
                }
            }
            current = previousPath(model, current);
        } while (!model.isLeaf(current.getLastPathComponent()));

        tree.setSelectionPath(current);
        tree.scrollPathToVisible(current);
        tree.requestFocusInWindow();

        return (ModelNodeHit)current.getLastPathComponent();
    }

    /**
     * Moves to the last child if there is one, or else to the previous sibling of the nearest node
     * on the path that has one, wrapping to the root. A sibling reached this way may have
     * children; the caller's loop then keeps descending through last children. For example, from
     * b1 it reaches A, then a2.
     */
    private static TreePath previousPath(TreeModel model, TreePath current) {
        Object o = current.getLastPathComponent();
        if (model.getChildCount(o) > 0) {
            return current.pathByAddingChild(model.getChild(o, model.getChildCount(o) - 1));
        } else {
            TreePath parentPath = current.getParentPath();
            Object child = o;
            while (parentPath != null) {
                Object parent = parentPath.getLastPathComponent();
                int i = model.getIndexOfChild(parent, child);
                if (i > 0) {
                    return parentPath.pathByAddingChild(model.getChild(parent, i - 1));
                } else {
                    parentPath = parentPath.getParentPath();
                    child = parent;
                }
            }
            return new TreePath(model.getRoot());
        }
    }


    /**
     * Added nodes are ignored, so new traffic does not appear in the results until the search is
     * run again.
     */
    @Override
    public void modelDescendantAdded(ModelEvent event) {
        // not interested
    }

    @Override
    public void modelDescendantRemoved(ModelEvent event) {
        ModelNode source = (ModelNode)event.getSource();
        ModelNode subject = event.getSubject();
        // Passes the removal to NodeRemovedTask on the Swing event thread, together with the
        // event's source and subject.
        SwingUtilities.invokeLater(new NodeRemovedTask(this, source, subject));
    }

    /**
     * Changed nodes are ignored as well; hits already in the tree are kept as they were found.
     */
    @Override
    public void modelDescendantChanged(ModelEvent event) {
        // not interested
    }

    /**
     * Each child callback below forwards to its descendant counterpart, so the two kinds of event
     * are handled the same way.
     */
    @Override
    public void modelChildAdded(ModelEvent event) {
        modelDescendantAdded(event);
    }

    @Override
    public void modelChildRemoved(ModelEvent event) {
        modelDescendantRemoved(event);
    }

    @Override
    public void modelChanged(ModelEvent event) {
        modelDescendantChanged(event);
    }

    /**
     * Static bridge that lets other classes in the package apply options through the private
     * applyOptions.
     */
    static void applyOptions(AdvancedFindDialog dialog, FindOptions options) {
        dialog.applyOptions(options);
    }

    FindOptions getFindOptions() {
        return buildOptions();
    }

    /**
     * Static bridge to the private revealHit, used by ShowHitAction.
     */
    static void revealHit(AdvancedFindDialog dialog, ModelNodeHit hit) {
        dialog.revealHit(hit);
    }

    /**
     * Records a finished search's options and result count at the top of the history.
     */
    void searchCompleted(FindOptions options, int resultCount) {
        addToHistory(options, resultCount);
    }

}
