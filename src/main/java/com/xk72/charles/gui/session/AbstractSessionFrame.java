/*
 * Builds the base panel for a session window: a split pane whose left side holds two navigators
 * over the same Session in tabs, and whose right side shows the current DeferredViewHolder. The
 * first tab is a text-filtered structure list; the second is a sequence view that is a tree or a
 * table depending on configuration. Both constructors store the session and shared GUI services
 * and then call init, which registers listeners, lays out components and installs the save,
 * save-as and close actions. Edits to the filter fields go through 400 ms debouncers that rebuild
 * NodeFilters and push them into the navigator models, showing any exception text in red. The
 * selected tab decides which navigator is active, the split orientation, and the selection the
 * menu actions use; subclasses decide how selected nodes are viewed.
 */
package com.xk72.charles.gui.session;

import com.proxy.charles.ProxyIntegration;
import com.proxy.charles.TransactionFilter;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.export.RegexTransactionFilter;
import com.xk72.charles.export.ChlsSessionExporter;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.CharlesGUIContext;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.ActionProvider;
import com.xk72.charles.gui.lib.DarkModeSupport;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.MenuAction;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.navigator.NavigatorTransferHandler;
import com.xk72.charles.gui.session.actions.ComposeNewAction;
import com.xk72.charles.gui.session.actions.ExportSessionAction;
import com.xk72.charles.gui.session.popups.HostPopupMenu;
import com.xk72.charles.gui.session.popups.MultipleNodePopupMenu;
import com.xk72.charles.gui.session.popups.PathPopupMenu;
import com.xk72.charles.gui.session.popups.TransactionPopupMenu;
import com.xk72.charles.gui.session.selection.NodeListModel;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.session.tables.SessionSequenceFilter;
import com.xk72.charles.gui.session.tables.SessionSequenceView;
import com.xk72.charles.gui.session.trees.ListNavigator;
import com.xk72.charles.gui.session.trees.SequenceNavigator;
import com.xk72.charles.gui.session.trees.SequenceTreeModel;
import com.xk72.charles.gui.session.trees.SortableNavigator;
import com.xk72.charles.gui.transaction.ViewChangeFailedException;
import com.xk72.charles.gui.transaction.frames.DeferredViewHolder;
import com.xk72.charles.lib.CertificateFileFilter;
import com.xk72.charles.model.ContainerNode;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.util.Debouncer;
import com.xk72.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * As a NodeSelector, the frame forwards every select request to the navigator of the currently
 * visible tab.
 */
public abstract class AbstractSessionFrame extends SavableJPanel implements NodeSelector {
    private static Logger log = Logger.getLogger("com.xk72.charles.gui.session.AbstractSessionFrame");

    /**
     * layoutComponents compares the stored tab mode string against these titles, so a stored value
     * must match a title exactly to be restored.
     */
    private static final String sequenceTabTitle = "Sequence";
    private static final String structureTabTitle = "Structure";

    /**
     * Divider locations are stored separately for each split orientation; updateOrientation reads
     * them with defaults of 300 for horizontal and 200 for vertical.
     */
    private static final String horizontalDividerKey = "SessionFrame.splitPlane.dividerLocation.horizontal";
    private static final String verticalDividerKey = "SessionFrame.splitPlane.dividerLocation.vertical";

    private static final String navTabsModeKey = "SessionFrame.navTabs.mode";

    /**
     * Settings for the sequence view: whether filter text is read as a regular expression (default
     * false) and the limit handed to the sequence model (default 0).
     */
    private static String filterRegexKey = "sequence.filterRegex";
    private static String maxTransactionsKey = "sequence.maxTransactions";

    /**
     * Both are cached from configuration in buildSequencePanel; sequenceFilterRegex decides regex
     * matching for the structure filter as well as the sequence filter.
     */
    boolean autoScrollSequence;
    boolean sequenceFilterRegex;

    protected CharlesGUIContext ctx;

    /**
     * Backing field for the overridden getName and setName, filled from the file name without its
     * extension or from the name constructor.
     */
    private String name;

    /**
     * The view shown in rightPanel; it is replaced through setCurrentViewPanel and cleared and
     * dropped by clearViewer.
     */
    DeferredViewHolder currentViewPanel;

    protected final Session session;

    /** The structure navigator component. */
    private Navigator<ModelNode> structureNav;

    /** The sequence navigator component. */
    Navigator<ModelNode> sequenceNav;

    /** The navigation tabs pane. */
    JTabbedPane navTabs;

    /**
     * Last value computed by updateOrientation: 0 stands for a horizontal split, any other value
     * for a vertical one.
     */
    private int orientation;

    /** The session view pane. */
    private JPanel rightPanel;

    /** The main split plane. */
    JSplitPane splitPane;

    /**
     * Assigned in switchActions; updateViewMenu and switchSelectionActions dereference it, so they
     * rely on switchActions having run first.
     */
    protected ActionProvider actionSwitchboard;

    /**
     * Restricts the sequence to focused hosts while checked; its initial state is read from
     * configuration in buildSequencePanel.
     */
    final JCheckBox sequenceFocusFilter = new JCheckBox("Focused");
    private final JTextField sequenceKeywordFilter = new SequenceKeywordFilterField(this, 3);

    /**
     * Hidden until the sequence debouncer fails to build or apply a filter, when it shows the
     * exception message.
     */
    private final JTextArea sequenceHelp = FormUtils.createTextArea("");

    private final JTextField structureFilter = new JTextField();
    private final JTextArea structureHelp = FormUtils.createTextArea("");

    /**
     * Nodes last handed to the viewer; clearViewer removes the DontExpire property from each of
     * them before forgetting the array.
     */
    ModelNode[] selectedNodes;

    /**
     * Shared focus manager from the GUI context; it backs the focus filter, the structure model,
     * the unfocused host scan and every popup menu.
     */
    private final FocusManager hostFocusManager;

    /**
     * Each action is created once and reused, so switchSelectionActions attaches and detaches the
     * same instances on the shared menu items.
     */
    private final Action repeatTransactionAction = new RepeatSelectedAction(this, "Repeat");
    private final Action advancedRepeatTransactionAction = new AdvancedRepeatSelectedAction(this, "Advanced Repeat…");
    private final Action composeAction = new ComposeSelectedAction(this, "Compose");
    private final Action validateTransactionAction = new ValidateSelectedAction(this, "Validate");
    private final Action publishTransactionAction = new PublishSelectedAction(this, "Publish Gist");

    /**
     * Created by both constructors with this frame as its selector, and disposed in removeNotify.
     */
    final AdvancedFindDialog findDialog;

    final CategoryHighlighter highlightManager;
    private final HighlightRefreshListener highlightListener = new FrameHighlightRefresher(this);

    /**
     * Rebuilds the sequence filter 400 ms after the last trigger, so typing does not refilter on
     * every keystroke. On success the help area is hidden and emptied. If building or applying the
     * filter throws, for example on an invalid pattern, the message is shown in the help area;
     * when getSequenceFilter throws, setFilter is never reached.
     */
    final Debouncer sequenceFilterDebouncer = new Debouncer(() -> {
        try {
            ((NodeListModel)sequenceNav.getModel()).setFilter(getSequenceFilter());
            sequenceHelp.setVisible(false);
            sequenceHelp.setText(null);
        } catch (Exception e) {
            sequenceHelp.setText(e.getMessage());
            sequenceHelp.setVisible(true);
        }
    },
            400L);

    /**
     * The same debounce pattern for the structure list, using createStructureFilter and its own
     * help area.
     */
    final Debouncer structureFilterDebouncer = new Debouncer(() -> {
        try {
            ((SortableNavigator)structureNav.getModel()).setFilter(createStructureFilter());
            structureHelp.setVisible(false);
            structureHelp.setText(null);
        } catch (Exception e) {
            structureHelp.setText(e.getMessage());
            structureHelp.setVisible(true);
        }
    },
            400L);

    /**
     * The same popup and delete-key handlers are attached to both navigators' components,
     * including any sequence navigator built later.
     */
    private final MouseAdapter popupMouseAdapter = new PopupMouseHandler(this);
    private final KeyAdapter keyAdapter = new DeleteKeyListener(this);
    /**
     * Kept so updateSequenceNav can put a rebuilt sequence component into the existing scroll pane
     * instead of rebuilding the panel.
     */
    private JScrollPane sequenceNavPanel;
    /**
     * Registered on the session in init to follow descendant changes.
     */
    private final ModelDescendantListener selectionListener = new SelectPropertyListener(this);

    /**
     * A null file is rejected with a NullPointerException before any state is set. setFile then
     * derives the frame name from the file name, and init runs last, once findDialog exists.
     */
    public AbstractSessionFrame(Session session, File file) {
        if (file == null) {
            throw new NullPointerException("File is null");
        }

        ctx = CharlesGUIContext.getGUIInstance();

        this.session = session;
        this.hostFocusManager = ctx.getFocusManager();

        highlightManager = ctx.getHighlightManager();

        setFile(file);

        findDialog = new AdvancedFindDialog(CharlesFrame.getInstance(), this);

        init();
    }

    /**
     * Used when there is no file yet; the name is given directly and, with no file, save always
     * takes the save-as path.
     */
    public AbstractSessionFrame(Session session, String name) {
        ctx = CharlesGUIContext.getGUIInstance();

        this.session = session;
        this.hostFocusManager = ctx.getFocusManager();

        highlightManager = ctx.getHighlightManager();

        setName(name);

        findDialog = new AdvancedFindDialog(CharlesFrame.getInstance(), this);

        init();
    }

    @Override
    public void removeNotify() {
        // Each frame owns its own find dialog, so the dialog is disposed as soon as the panel
        // leaves its component hierarchy.
        findDialog.dispose();
        super.removeNotify();
    }

    /**
     * Both constructors call this last, after session, context, highlight manager and findDialog
     * are set. The highlight listener is refreshed once on registration so the frame starts in
     * step with the current highlights.
     */
    protected void init() {
        session.addModelDescendantListener(selectionListener);

        highlightManager.addListener(highlightListener);
        session.addModelDescendantListener(ctx.getHighlightManager());
        highlightListener.refresh();

        layoutComponents();

        // Focus hosts are loaded from configuration after layout, into the focus manager shared
        // with the structure model.
        hostFocusManager.setHosts(ctx.getConfiguration().getFocusConfiguration().getHosts());

        setSaveAction(new SaveSessionAction(this));
        setSaveAsAction(new SaveSessionAsAction(this));
        setCloseAction(new CloseSessionAction(this));
    }

    @Override
    protected boolean isPromptToSave() {
        // Whether to ask about saving is a global user interface setting rather than a per-session
        // flag.
        return ctx.getConfiguration().getUserInterfaceConfiguration().isPromptToSaveSessions();
    }

    @Override
    protected boolean showDontShowPrompt() {
        return true;
    }

    @Override
    protected void setPromptToSave(boolean prompt) {
        // Changing the prompt choice is persisted at once by saving the configuration.
        ctx.getConfiguration().getUserInterfaceConfiguration().setPromptToSaveSessions(prompt);
        ctx.saveConfig();
    }

    @Override
    public Component getInitialFocusComponent() {
        // Focus starts on the component of whichever navigator tab is selected.
        return activeNavigator().getComponent();
    }

    @Override
    protected boolean close() {
        // If this session is the proxy manager's current session, the proxy manager is left with
        // no session before the frame closes.
        if (ctx.getProxyManager().getSession() == session) {
            ctx.getProxyManager().setSession((Session)null);
        }

        // Removes the highlight registrations made in init before delegating to the superclass
        // close.
        highlightManager.removeListener(highlightListener);
        session.removeModelDescendantListener(highlightManager);

        return super.close();
    }

    @Override
    public void switchActions(ActionProvider actionSwitchboard) {
        // Rebinds the shared menu actions to this frame when it becomes the target. The export
        // action's default name is the sanitized file name, or null for a session that has no file
        // yet. The switchboard is stored before updateViewMenu and switchSelectionActions because
        // both read it.
        super.switchActions(actionSwitchboard);

        actionSwitchboard.getAction("clear").setAction(new ClearFrameSessionAction(this));
        actionSwitchboard.getAction("export").setAction(new ExportSessionAction(session, getFile() != null ? StringUtils.sanitizeName(getFile().getName()) : null));
        actionSwitchboard.getAction("find").setAction(new ShowFindDialogAction(this));
        actionSwitchboard.getAction("findNext").setAction(new FindNextAction(this));
        actionSwitchboard.getAction("findPrevious").setAction(new FindPreviousAction(this));
        actionSwitchboard.getAction("compose").setAction(composeAction);
        actionSwitchboard.getAction("composeNew").setAction(new ComposeNewAction(session));

        this.actionSwitchboard = actionSwitchboard;
        updateViewMenu();
        switchSelectionActions();
    }

    /**
     * Rebuilds the View menu only when this frame is selected: Structure and Sequence items bound
     * to 9 and 0 with the platform menu modifier, then items added by the current view, then the
     * defaults.
     */
    private void updateViewMenu() {
        if (!actionSwitchboard.isFrameSelected(this)) {
            return;
        }
        final ViewMenu viewMenu = (ViewMenu)actionSwitchboard.getMenu("view");
        viewMenu.reset();
        JMenuItem item = viewMenu.add(new ShowStructureViewAction(this, "Structure"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_9,  Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        item = viewMenu.add(new ShowSequenceViewAction(this, "Sequence"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0,  Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        viewMenu.addSeparator();

        DeferredViewHolder currentViewPanel = getCurrentViewPanel();
        if (currentViewPanel != null) {
            currentViewPanel.switchActions(actionSwitchboard);
        }

        // When the current view added nothing, the menu already ends in a separator, so a second
        // one is not added.
        if (!viewMenu.isLastIsSeparator()) {
            viewMenu.addSeparator();
        }
        viewMenu.addDefaultItems();
    }

    /**
     * Attaches the selection actions to their menu items when the active navigator reports a
     * selection and detaches them otherwise. Only a null array counts as no selection; an empty
     * array still attaches them.
     */
    protected void switchSelectionActions() {
        if (!actionSwitchboard.isFrameSelected(this)) {
            return;
        }

        final MenuAction repeatTransactionItem = actionSwitchboard.getAction("repeatTransactionAction");
        final MenuAction advancedRepeatTransactionItem = actionSwitchboard.getAction("advancedRepeatTransactionAction");
        final MenuAction validateTransactionItem = actionSwitchboard.getAction("validateTransactionAction");
        final MenuAction publishTransactionItem = actionSwitchboard.getAction("publishTransactionAction");

        ModelNode[] selectedNodes = activeNavigator().getSelectedNodes();
        if (selectedNodes != null) {
            repeatTransactionItem.setAction(repeatTransactionAction);
            advancedRepeatTransactionItem.setAction(advancedRepeatTransactionAction);
            validateTransactionItem.setAction(validateTransactionAction);
            publishTransactionItem.setAction(publishTransactionAction);
        } else {
            repeatTransactionItem.setAction(null);
            advancedRepeatTransactionItem.setAction(null);
            validateTransactionItem.setAction(null);
            publishTransactionItem.setAction(null);
        }
    }

    @Override
    public boolean isDirty() {
        // Dirty state is read from and written to the Session itself rather than kept on the
        // panel.
        return session.isDirty();
    }

    @Override
    public void setDirty(boolean dirty) {
        session.setDirty(dirty);
    }

    /**
     * Strips only the last extension to form the name: "capture.chls" gives "capture", "a.b.chls"
     * gives "a.b", and "capture" is used whole. A null file leaves the name unchanged. The save
     * label gets an ellipsis only when there is no file, since saving then goes through the
     * chooser.
     */
    @Override
    public void setFile(File file) {
        super.setFile(file);

        if (file != null) {
            String filename = file.getName();
            int extPos = filename.lastIndexOf(".");
            if ( extPos != -1 ) {
                setName(filename.substring(0, extPos));
            } else {
                setName(filename);
            }
        }

        if (getSaveAction() != null) {
            getSaveAction().putValue(Action.NAME,  (file != null ? "Save Session" : "Save Session…"));
        }
    }

    @Override
    public String getName() {
        // Returns the session name field, not the name stored by the superclass component.
        return name;
    }

    @Override
    public void setName(String name) {
        // The title is recomputed on every call, whether or not a name change event fired;
        // updateName relies on this.
        String previousName = this.name;
        this.name = name;
        if (previousName != name || previousName == null || name == null || !previousName.equals(name)) {
            firePropertyChange("name", previousName, name);
        }
        setTitleFromName(name);
    }

    /**
     * Appends " *" when this frame's session is the proxy manager's current session, so "Session
     * 1" becomes "Session 1 *"; a null name clears the title.
     */
    protected void setTitleFromName(String name) {
        if (name != null) {
            setTitle(name + ((ctx.getProxyManager().getSession() == session ? true : false ) ? " *" : ""));
        } else {
            setTitle(null);
        }
    }

    /**
     * Reapplies the same name only to recompute the title marker after the proxy manager's current
     * session may have changed.
     */
    public void updateName() {
        setName(name);
    }

    /**
     * Forces the save-as path when there is no file or its name lacks the .chls suffix; for
     * example an opened "trace.har" is never overwritten in place, because saveToFile always
     * writes the session format.
     */
    @Override
    protected boolean save(boolean saveAs) {
        return super.save(saveAs || getFile() == null || !getFile().getName().endsWith(".chls"));
    }

    /**
     * Adds ".chls" only when the chosen name has no dot at all: "dump" becomes "dump.chls" in the
     * same folder, while "dump.txt" is kept as chosen.
     */
    @Override
    protected File approveFile(File selectedFile) {
        String filename = selectedFile.getName();
        int extPos = filename.lastIndexOf(".");
        if (extPos == -1) {
            return new File(selectedFile.getParentFile(), filename + ".chls");
        } else {
            return selectedFile;
        }
    }

    @Override
    protected JFileChooser fileChooser() {
        // The chooser adds a filter set to the chls extension and preselects it.
        JFileChooser fileChooser = FileChooserFactory.createFileChooser();
        CertificateFileFilter certificateFilter = new CertificateFileFilter();
        certificateFilter.setExtension("chls");
        certificateFilter.setDescription("Charles Session File");
        fileChooser.addChoosableFileFilter(certificateFilter);
        fileChooser.setFileFilter(certificateFilter);
        return fileChooser;
    }

    /**
     * Creates both navigators before building their panels, because the panels wrap the navigator
     * components and read their models. Listeners on the two layout settings refresh the frame
     * when either layout is changed in configuration.
     */
    private void layoutComponents() {
        final UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
        userInterfaceConfiguration.addPropertyChangeListener("sessionNavSequenceLayout", new FrameRefreshListener(userInterfaceConfiguration, this));
        userInterfaceConfiguration.addPropertyChangeListener("sessionNavStructureLayout", new FrameRefreshListener(userInterfaceConfiguration, this));

        // main split pane
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        UIUtils.setSplitDividerSize(splitPane);
        add(splitPane, BorderLayout.CENTER);

        createStructureNav();

        // sequence panel
        createSequenceNav();
        JPanel sequencePanel = buildSequencePanel(userInterfaceConfiguration);

        // tabs pane
        navTabs = new JTabbedPane(JTabbedPane.TOP);
        UIUtils.styleTabbedPane(navTabs);
        JPanel structurePanel = buildStructurePanel();
        navTabs.add(structureTabTitle, structurePanel);
        navTabs.add(sequenceTabTitle, sequencePanel);
        splitPane.add(navTabs);

        // restore the selected tab
        String mode = userInterfaceConfiguration.getStringProperty(navTabsModeKey,  null);
        if (mode != null) {
            if (mode.equals(structureTabTitle)) {
                navTabs.setSelectedIndex(0);
            } else if (mode.equals(sequenceTabTitle)) {
                navTabs.setSelectedIndex(1);
            }
        }

        // right panel
        rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        splitPane.add(rightPanel);

        // Runs only after both tabs and rightPanel exist, since it reads the selected tab, sets
        // the divider and may replace the sequence navigator.
        updateOrientation();

        // add a listener for the divider position
        splitPane.validate();
        // The divider and tab listeners are added after the initial orientation and divider
        // location are applied, so that setup does not reach them.
        splitPane.addPropertyChangeListener("dividerLocation", new DividerLocationListener(this, userInterfaceConfiguration));
        navTabs.addChangeListener(new NavTabsChangeListener(this, userInterfaceConfiguration));

    }

    /**
     * Replaces the sequence navigator only when the configured layout no longer matches its type:
     * layout 0 needs a SequenceNavigator tree, any other value a SessionSequenceFilter table.
     * Otherwise the existing navigator and its state are kept.
     */
    private void updateSequenceNav() {
        boolean needNewModel;
        UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
        if (userInterfaceConfiguration.getSessionNavSequenceLayout() == 0) {
            needNewModel = !(sequenceNav instanceof SequenceNavigator);
        } else {
            needNewModel = !(sequenceNav instanceof SessionSequenceFilter);
        }
        if (needNewModel) {
            createSequenceNav();
            sequenceNavPanel.setViewportView(sequenceNav.getComponent());
        }
    }

    /**
     * Builds a new model and navigator each call and wires the same selection, action, popup, key
     * and drop handlers used for the structure navigator. The drop handler wraps the component's
     * own transfer handler. The current combined filter is applied straight away, and table
     * components also get a column listener bound to this model.
     */
    private void createSequenceNav() {
        AutoScrollSelector autoScrollSelector = new AutoScrollSelector(this);
        UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();

        // layout 0 is the tree, anything else the table
        if (userInterfaceConfiguration.getSessionNavSequenceLayout() == 0) {
            SequenceTreeModel treeModel = new SequenceTreeModel(session, autoScrollSelector);
            sequenceNav = new SequenceNavigator(treeModel);
        } else {
            SessionSequenceView tableModel = new SessionSequenceView(session, autoScrollSelector);
            sequenceNav = new SessionSequenceFilter(tableModel);
        }

        sequenceNav.addListener(new SelectionChangeListener(this));
        sequenceNav.addListener(new NavigatorActionListener(this));
        JComponent component = sequenceNav.getComponent();
        component.addMouseListener(popupMouseAdapter);
        component.addKeyListener(keyAdapter);
        component.setTransferHandler(new NavigatorTransferHandler(sequenceNav.getComponent().getTransferHandler(), session));

        NodeListModel model = (NodeListModel)sequenceNav.getModel();
        model.setFilter(getSequenceFilter());

        if (component instanceof JTable) {
            ((JTable)component).getColumnModel().addColumnModelListener(new SessionColumnListener(this, model));
        }
    }

    /**
     * The structure navigator is created once; its sortable model uses the focus manager, and its
     * initial filter comes from the structure filter text.
     */
    private void createStructureNav() {
        structureNav = new ListNavigator(new SortableNavigator(session, hostFocusManager));

        structureNav.addListener(new SelectionChangeListener(this));
        structureNav.addListener(new NavigatorActionListener(this));
        structureNav.getComponent().addMouseListener(popupMouseAdapter);
        structureNav.getComponent().addKeyListener(keyAdapter);

        structureNav.getComponent().setTransferHandler(new NavigatorTransferHandler(structureNav.getComponent().getTransferHandler(), session));

        SortableNavigator nm = (SortableNavigator)structureNav.getModel();
        nm.setFilter(createStructureFilter());
    }

    /**
     * Takes the layout setting of the visible tab: Structure uses the structure layout, Sequence
     * the sequence layout, and no selection counts as 0. A value of 0 gives a horizontal split at
     * the stored horizontal position, default 300; any other value gives a vertical split, default
     * 200. For example, the sequence tab with layout 1 yields a vertical split. The event below
     * carries old and new values, which Swing does not deliver when they are equal.
     */
    final void updateOrientation() {
        UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
        int oldOrientation = orientation;

        int newOrientation;
        switch (navTabs.getSelectedIndex()) {
            case 0:
                newOrientation = userInterfaceConfiguration.getSessionNavStructureLayout();
                break;
            case 1:
                newOrientation = userInterfaceConfiguration.getSessionNavSequenceLayout();
                break;
            default:
                newOrientation = 0;
                break;
        }

        splitPane.setOrientation(newOrientation == 0 ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);

        if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
            splitPane.setDividerLocation(userInterfaceConfiguration.getIntProperty(horizontalDividerKey,  300));
        } else {
            splitPane.setDividerLocation(userInterfaceConfiguration.getIntProperty(verticalDividerKey,  200));
        }

        updateSequenceNav();

        this.orientation = newOrientation;

        firePropertyChange("orientation", oldOrientation, newOrientation);
    }

    /**
     * Must run after createSequenceNav, as it reads sequenceNav's model and wraps its component.
     * The regex flag, auto-scroll flag, row limit and Focused state are loaded from configuration
     * before the panel is built.
     */
    private JPanel buildSequencePanel(UserInterfaceConfiguration userInterfaceConfiguration) {
        this.autoScrollSequence = userInterfaceConfiguration.isAutoScroll();
        this.sequenceFilterRegex = userInterfaceConfiguration.getBooleanProperty(filterRegexKey,  false);
        NodeListModel model = (NodeListModel)sequenceNav.getModel();
        model.setLimit(userInterfaceConfiguration.getIntProperty(maxTransactionsKey,  0));
        sequenceFocusFilter.setSelected(userInterfaceConfiguration.isSequenceFocused());

        userInterfaceConfiguration.addPropertyChangeListener(new FrameSettingsListener(userInterfaceConfiguration, this));

        JPanel sequencePanel = new JPanel();
        sequencePanel.setLayout(new BorderLayout());

        sequenceNavPanel =  new JScrollPane(sequenceNav.getComponent());
        UIUtils.clearScrollPaneBorder(sequenceNavPanel);
        sequencePanel.add(sequenceNavPanel, BorderLayout.CENTER);

        // hidemode 3 makes invisible components take no space, so the help area only takes room
        // while it shows an error; "wrap" after Settings puts it on its own row.
        JPanel panel = new JPanel(new MigLayout("ins 5 6 -3 6, nogrid, hidemode 3"));
        // A dark appearance gives the filter bar a fixed opaque dark background; otherwise it
        // reverts to the default background and becomes non-opaque.
        DarkModeSupport.addAppearanceListener(panel, e -> {
            if (DarkModeSupport.isDarkAppearance(panel)) {
                panel.setBackground(new Color( 49, 49, 51 ));
                ((JComponent) panel).setOpaque(true);
            } else {
                panel.setBackground(null);
                ((JComponent) panel).setOpaque(false);
            }
        });
        // Keyword edits and the Focused checkbox each get their own listener, and a refreshable is
        // registered with the shared focus manager.
        sequenceKeywordFilter.getDocument().addDocumentListener(new FilterDocumentListener(this));
        sequenceFocusFilter.addItemListener(new FocusFilterItemListener(this, userInterfaceConfiguration));

        hostFocusManager.addRefreshable(new FocusRefreshListener(this));

        panel.add(new JLabel("Filter:"));
        panel.add(sequenceKeywordFilter, "push, grow");
        panel.add(sequenceFocusFilter);

        JButton sequenceSettingsButton = new JButton("Settings");

        sequenceSettingsButton.addActionListener(new SequenceSettingsAction(this));

        panel.add(sequenceSettingsButton, "wmin button, wrap");

        // The help area starts hidden; only the sequence debouncer shows it, in red, with an error
        // message.
        sequenceHelp.setForeground(Color.red);
        sequenceHelp.setVisible(false);
        panel.add(sequenceHelp, "push, grow");

        sequencePanel.add(panel, BorderLayout.SOUTH);
        return sequencePanel;
    }

    private JPanel buildStructurePanel() {
        JPanel structurePanel = new JPanel();
        structurePanel.setLayout(new BorderLayout());

        JScrollPane scrollPane = new JScrollPane(structureNav.getComponent());
        UIUtils.clearScrollPaneBorder(scrollPane);
        structurePanel.add(scrollPane, BorderLayout.CENTER);

        // Structure filter edits reach structureFilterDebouncer through this listener and
        // applySecondaryFilter.
        structureFilter.getDocument().addDocumentListener(new SecondaryFilterDocumentListener(this));
        JPanel panel = new JPanel(new MigLayout("ins 5 6 -3 6, nogrid, hidemode 3"));
        // Same appearance handling as the sequence filter bar.
        DarkModeSupport.addAppearanceListener(panel, e -> {
            if (DarkModeSupport.isDarkAppearance(panel)) {
                panel.setBackground(new Color( 49, 49, 51 ));
                ((JComponent) panel).setOpaque(true);
            } else {
                panel.setBackground(null);
                ((JComponent) panel).setOpaque(false);
            }
        });
        panel.add(new JLabel("Filter:"));
        panel.add(structureFilter, "push, grow, wrap");

        // Starts hidden; only the structure debouncer shows it with an error message.
        structureHelp.setForeground(Color.red);
        structureHelp.setVisible(false);
        panel.add(structureHelp, "push, grow");
        structurePanel.add(panel, BorderLayout.SOUTH);
        return structurePanel;
    }

    private void triggerSequenceFilter() {
        sequenceFilterDebouncer.trigger();
    }

    private void triggerStructureFilter() {
        structureFilterDebouncer.trigger();
    }

    /**
     * Either part is null when unused, so with neither active the result is null; with only one
     * active that filter is returned alone, and with both they are joined in an AndNodeFilter.
     */
    final NodeFilter getSequenceFilter() {
        NodeFilter focusFilter = createFocusFilter();
        NodeFilter keywordFilter = createKeywordFilter();
        if (focusFilter == null) {
            return keywordFilter;
        } else if (keywordFilter == null) {
            return focusFilter;
        } else {
            return new AndNodeFilter(this, focusFilter, keywordFilter);
        }
    }

    /**
     * A focused-hosts filter over the shared focus manager, built only while Focused is checked.
     */
    private NodeFilter createFocusFilter() {
        if (sequenceFocusFilter.isSelected()) {
            return new ProxyIntegration(hostFocusManager);
        } else {
            return null;
        }
    }

    /**
     * Empty text gives null; otherwise sequenceFilterRegex picks regex or plain text matching, and
     * both filter types receive the sequence navigator.
     */
    private NodeFilter createKeywordFilter() {
        String filterText = sequenceKeywordFilter.getText();
        if (filterText.length() > 0) {
            if (sequenceFilterRegex) {
                return new RegexTransactionFilter(sequenceNav, filterText);
            } else {
                return new TransactionFilter(sequenceNav, filterText);
            }
        } else {
            return null;
        }
    }

    /**
     * Empty text gives null; otherwise the same sequenceFilterRegex flag chooses between regex and
     * contains matching for the structure list.
     */
    private NodeFilter createStructureFilter() {
        String filterText = structureFilter.getText();
        if (filterText.length() > 0) {
            if (sequenceFilterRegex) {
                return new RegexNodeFilter(this, filterText);
            } else {
                return new TextContainsFilter(this, filterText);
            }
        } else {
            return null;
        }
    }

    public void clear() {
        // Empties the session's data first, then the right-hand viewer.
        session.clear();
        clearViewer();
    }

    /**
     * Removes the DontExpire property from each previously viewed node, then empties rightPanel
     * and clears the old view before dropping it.
     */
    protected void clearViewer() {
        if (selectedNodes != null) {
            for (ModelNode selectedNode : selectedNodes) {
                selectedNode.removeProperty("RecordingLimitListener.DontExpire");
            }
        }
        selectedNodes = null;
        rightPanel.removeAll();
        rightPanel.validate();
        rightPanel.repaint();
        if (currentViewPanel != null) {
            currentViewPanel.clear();
            currentViewPanel = null;
        }
    }

    public DeferredViewHolder getCurrentViewPanel() {
        return currentViewPanel;
    }

    /**
     * Passing the current view does nothing. A different view is refused with
     * ViewChangeFailedException while the current one is not ready; otherwise it must be non-null.
     * currentViewPanel is set before updateViewMenu so the menu takes the new view's items.
     */
    public void setCurrentViewPanel(DeferredViewHolder viewPanel) {
        DeferredViewHolder oldPanel = currentViewPanel;
        if (oldPanel != viewPanel) {
            if (oldPanel != null && !(oldPanel.isReady())) {
                throw new ViewChangeFailedException();
            }
            currentViewPanel = viewPanel;
            updateViewMenu();

            rightPanel.removeAll();
            rightPanel.add(viewPanel.getComponent(), BorderLayout.CENTER);
            rightPanel.validate();
            rightPanel.repaint();
        }
    }

    @Override
    protected void saveToFile(File file) throws IOException {
        // Always writes the session format, whatever the file's extension.
        new ChlsSessionExporter().exportSession(session, file);
    }

    public Session getSession() {
        return session;
    }

    @Override
    public boolean select(ModelNode node) {
        // Selection goes to the navigator of the visible tab only.
        return activeNavigator().select(node);
    }

    public boolean select(ModelNode[] nodes) {
        return activeNavigator().select(nodes);
    }

    @Override
    public void select(ModelNodeHit hit) {
        // A find hit selects its node in the active navigator.
        select(hit.getNode());
    }

    /**
     * Index 0 is Structure; any other index, including -1 with no tab selected, gives the sequence
     * navigator.
     */
    public Navigator<ModelNode> activeNavigator() {
        if (navTabs.getSelectedIndex() == 0) {
            return structureNav;
        }
        return sequenceNav;
    }

    private void toggleNavTab() {
        if (navTabs.getSelectedIndex() == 0) {
            navTabs.setSelectedIndex(1);
        } else {
            navTabs.setSelectedIndex(0);
        }
    }

    /**
     * Returns the first selected node; assumes a non-null selection array is never empty.
     */
    public ModelNode getSelectedModelNode() {
        ModelNode[] nodes = activeNavigator().getSelectedNodes();
        if (nodes != null) {
            return nodes[0];
        } else {
            return null;
        }
    }

    /**
     * Subclasses decide how a single selected node is shown.
     */
    protected abstract void viewModelNode(ModelNode modelNode);

    /**
     * Subclasses decide how several selected nodes are shown together.
     */
    protected abstract void viewModelNodes(ModelNode[] modelNodes);

    /**
     * Containers are replaced in place by their contents before a menu is chosen. For example [A,
     * C, B] with C holding x and y becomes [A, x, y, B], and i moves past y so inserted nodes,
     * even containers, are not expanded again. An empty container is simply removed, shrinking the
     * array by one and re-examining the same index.
     */
    protected boolean showPopup(ModelNode[] nodes, Navigator<ModelNode> nav, MouseEvent e) {
        // expand container nodes into the nodes they contain
        for (int i = 0; i < nodes.length; i++) {
            ModelNode node = nodes[i];
            if (node instanceof ContainerNode) {
                List contained = ((ContainerNode) node).getContained();
                ModelNode[] newNodes = new ModelNode[nodes.length + contained.size() - 1];

                System.arraycopy(nodes, 0, newNodes, 0, i);

                int pos = i;
                for (Iterator iterator = contained.iterator(); iterator.hasNext();) {
                    newNodes[pos] = (ModelNode)iterator.next();
                    pos++;
                }

                System.arraycopy(nodes, i + 1, newNodes, pos, nodes.length - (i + 1));

                // skip past the inserted nodes
                i += contained.size() - 1;
                nodes = newNodes;
            }
        }

        // No nodes still counts as handled; a single transaction, host or path gets its own menu,
        // other single node types return false, and two or more nodes share a multi-node menu.
        if (nodes.length == 0) {
            return true;
        } else if (nodes.length == 1) {
            final ModelNode node = nodes[0];
            if (node instanceof Transaction) {
                final TransactionPopupMenu transactionPopupMenu = new TransactionPopupMenu((Transaction)node, nav, hostFocusManager, findDialog);
                transactionPopupMenu.show(e);
                return true;
            } else if (node instanceof Host) {
                final HostPopupMenu hostPopupMenu = new HostPopupMenu((Host)node, nav, hostFocusManager, findDialog);
                hostPopupMenu.show(e);
                return true;
            } else if (node instanceof Path) {
                final PathPopupMenu pathPopupMenu = new PathPopupMenu((Path)node, nav, hostFocusManager, findDialog);
                pathPopupMenu.show(e);
                return true;
            } else {
                return false;
            }
        } else {
            final MultipleNodePopupMenu multipleNodePopupMenu = new MultipleNodePopupMenu(nodes, nav, hostFocusManager, findDialog);
            multipleNodePopupMenu.show(e);
            return true;
        }
    }

    /**
     * Scans only the session's direct children, keeping hosts that the focus manager does not
     * report as focused.
     */
    private List<ModelNode> getUnfocusedHosts() {
        List<ModelNode> hosts = new ArrayList<ModelNode>();
        for (ModelNode node : session.getChildren()) {
            if (node instanceof Host) {
                if (!hostFocusManager.isFocused((Host)node)) {
                    hosts.add(node);
                }
            }
        }
        return hosts;
    }

    /**
     * 0 means a horizontal split, as computed by updateOrientation.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Static package-level hooks that reach this frame's private debounced triggers.
     */
    static void applyFilter(AbstractSessionFrame frame) {
        frame.triggerSequenceFilter();
    }

    static void applySecondaryFilter(AbstractSessionFrame frame) {
        frame.triggerStructureFilter();
    }

    /**
     * Switches to whichever tab is not currently selected.
     */
    static void updateNavigator(AbstractSessionFrame frame) {
        frame.toggleNavTab();
    }

}
