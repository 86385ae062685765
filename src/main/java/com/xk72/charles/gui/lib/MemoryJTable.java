package com.xk72.charles.gui.lib;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table that remembers the order, width and visibility of its columns under a key, shared by every
 * table with the same key and kept in the user interface configuration. The header menu hides and
 * shows columns, clears the sort and resets the layout.
 */
public class MemoryJTable extends JTable {

    /**
     * One ColumnStates per key, reached only through the synchronized forKey. Entries are never
     * removed, so a key's layout lasts as long as the class.
     */
    private static final Map<String, ColumnStates> STATES = new HashMap<String, ColumnStates>();

    /**
     * Indexed by model index. May be null or shorter than the column count; a missing entry means
     * the column is not fixed.
     */
    final boolean[] fixedWidthColumns;
    ColumnStates columnStates;
    /**
     * Every column by model index, shown or hidden.
     */
    TableColumn[] columns;
    /**
     * Set while the table itself changes the column model, so the changes are not recorded.
     */
    boolean changingColumns;
    /**
     * Set while a mouse button is held on the header.
     */
    boolean resizingColumns;
    /**
     * True while the row sorter has sort keys; the listener in the constructor keeps it current.
     */
    boolean sorted;
    /**
     * False until the first layout with a width. Cleared again whenever the columns are rebuilt.
     */
    private boolean columnsLaidOut;
    /**
     * Held here because the shared states keep their callbacks only weakly.
     */
    private final ColumnModelCallback columnStatesCallback;

    public MemoryJTable(String prefKey) {
        this(null, null, null, prefKey);
    }

    public MemoryJTable(TableModel model, String prefKey) {
        this(model, null, null, prefKey);
    }

    public MemoryJTable(TableModel model, RowSorter<? extends TableModel> rowSorter, String prefKey) {
        this(model, null, rowSorter, prefKey);
    }

    public MemoryJTable(TableModel model, boolean[] fixedWidthColumns, final RowSorter<? extends TableModel> rowSorter, String prefKey) {
        // The super constructor already builds the columns through createDefaultColumnsFromModel
        // while columnStates is still null, which is why that method checks for null.
        super(model);
        this.fixedWidthColumns = fixedWidthColumns;
        if (rowSorter != null) {
            setRowSorter(rowSorter);
            rowSorter.addRowSorterListener(e -> sorted = !rowSorter.getSortKeys().isEmpty());
        }

        // Tables created with the same key get the same instance. Its saved value is read from the
        // configuration only when the key is first used.
        columnStates = ColumnStates.forKey(prefKey);
        columnStatesCallback = new ColumnModelChangeListener(this);
        columnStates.addCallback(columnStatesCallback);
        restoreColumnStates(columnStates);

        // Added after the restore, so the initial rebuild of the column model reaches no listener
        // of this table.
        getColumnModel().addColumnModelListener(new ColumnStateListener(this));
        getTableHeader().addMouseListener(new HeaderPopupListener(this, rowSorter));
    }

    /**
     * Rebuilds the columns for a new model; the saved layout is applied again on the next layout.
     */
    @Override
    public void createDefaultColumnsFromModel() {
        changingColumns = true;
        try {
            super.createDefaultColumnsFromModel();
        } finally {
            changingColumns = false;
        }

        TableColumnModel columnModel = getColumnModel();
        // Sized by the model's column count and filled by model index. It holds every column,
        // shown or hidden, until the next rebuild.
        columns = new TableColumn[getModel().getColumnCount()];
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            TableColumn column = columnModel.getColumn(i);
            columns[column.getModelIndex()] = column;
            // Each rebuild makes new columns, so each new column gets its own width listener.
            column.addPropertyChangeListener(new ColumnWidthSync(this, column));
        }
        // Widths are applied again at the next doLayout that has a width.
        columnsLaidOut = false;
        if (columnStates != null) {
            restoreColumnStates(columnStates);
        }
    }

    /**
     * The first layout with a width sizes the columns, from the saved layout when there is one and
     * from layoutColumns otherwise.
     */
    @Override
    public void doLayout() {
        // Waits for a non-zero width. The flag is set first, so sizing runs once per set of
        // columns.
        if (!columnsLaidOut && getWidth() > 0) {
            columnsLaidOut = true;
            if (columnStates != null && columnStates.isInitialised()) {
                updateColumnWidths(fixedWidthColumns, columnStates.sizes);
            } else {
                layoutColumns();
            }
        }
        super.doLayout();
    }

    /**
     * Sets the initial column widths; fixed-width columns get their default width.
     */
    protected void layoutColumns() {
        TableColumnModel columnModel = getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            int modelIndex = columnModel.getColumn(i).getModelIndex();
            // Only fixed-width columns are sized here; the other columns keep the width they
            // already have.
            if (fixedWidthColumns != null && modelIndex < fixedWidthColumns.length && fixedWidthColumns[modelIndex]) {
                // i is the view index, which is what getDefaultWidth takes.
                columnModel.getColumn(i).setPreferredWidth(getDefaultWidth(i));
            }
        }
    }

    /**
     * The width a column gets when it first appears: its header's width plus 5. The argument is a
     * view index.
     */
    protected int getDefaultWidth(int column) {
        TableCellRenderer renderer = getTableHeader().getDefaultRenderer();
        Object value = getColumnModel().getColumn(column).getHeaderValue();
        // Measures the header renderer's component for this column's header value.
        Component c = renderer.getTableCellRendererComponent(this, value, false, false, 0, column);
        return c.getPreferredSize().width + 5;
    }

    /**
     * Applies the stored widths, by model index, to the shown columns; a zero width is left alone.
     */
    void updateColumnWidths(boolean[] fixedWidthColumns, double[] sizes) {
        // With no stored widths the current widths stay.
        if (sizes == null) {
            return;
        }
        TableColumnModel columnModel = getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            TableColumn column = columnModel.getColumn(i);
            int modelIndex = column.getModelIndex();
            // Model indices beyond the stored array and non-positive widths are skipped, so those
            // columns keep their width.
            if (modelIndex < sizes.length && sizes[modelIndex] > 0) {
                column.setPreferredWidth((int) sizes[modelIndex]);
            }
        }
    }

    /**
     * Shows the columns the states hold, in their order and with their widths; with no saved
     * layout, those a ColumnLayoutSource model places initially.
     */
    void restoreColumnStates(ColumnStates states) {
        // The saved layout wins; without one, a ColumnLayoutSource model supplies the positions;
        // otherwise nothing is restored.
        int[] positions = states.isInitialised() ? states.positions
                : getModel() instanceof ColumnLayoutSource ? ((ColumnLayoutSource) getModel()).getInitialPositions() : null;
        // Positions for a different number of columns are ignored. Five stored positions against a
        // six-column model leave the columns as they are.
        if (positions == null || columns == null || positions.length != columns.length) {
            return;
        }
        changingColumns = true;
        try {
            TableColumnModel columnModel = getColumnModel();
            // Every shown column is removed, then the shown ones are re-added in the stored order.
            while (columnModel.getColumnCount() > 0) {
                columnModel.removeColumn(columnModel.getColumn(0));
            }
            Integer[] order = new Integer[columns.length];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            // Sorts model indices by position, so hidden columns (-1) come first and are skipped.
            // Positions [2,-1,0,1] give order [1,2,3,0] and show columns 2, 3, 0. Ties keep model
            // order because the sort is stable.
            Arrays.sort(order, (a, b) -> Integer.compare(positions[a], positions[b]));
            for (int modelIndex : order) {
                if (positions[modelIndex] >= 0 && columns[modelIndex] != null) {
                    columnModel.addColumn(columns[modelIndex]);
                }
            }
            // The widths are applied here and again at the next first layout.
            updateColumnWidths(fixedWidthColumns, states.sizes);
        } finally {
            changingColumns = false;
        }
    }

    /**
     * Forgets the saved layout, shows the initial columns (every column in model order unless the
     * model places them) and lays the columns out afresh.
     */
    void resetColumnStates() {
        // The stored value is cleared too. Other tables sharing the key are not told.
        columnStates.clear();
        changingColumns = true;
        try {
            TableColumnModel columnModel = getColumnModel();
            while (columnModel.getColumnCount() > 0) {
                columnModel.removeColumn(columnModel.getColumn(0));
            }
            // Model order; a null entry is skipped.
            for (TableColumn column : columns) {
                if (column != null) {
                    columnModel.addColumn(column);
                }
            }
        } finally {
            changingColumns = false;
        }
        // Only changes anything when the model is a ColumnLayoutSource whose positions match the
        // column count.
        restoreColumnStates(columnStates);
        // Only fixed-width columns get new widths here.
        layoutColumns();
        revalidate();
    }

    /**
     * Records the width the user dragged a column to.
     */
    void columnResized(TableColumn column) {
        // Takes a fresh snapshot of the whole current layout when none exists or when the model
        // has more columns than the stored arrays.
        if (!columnStates.isInitialised() || column.getModelIndex() >= columnStates.sizes.length) {
            columnStates.init(this);
        }
        columnStates.sizes[column.getModelIndex()] = column.getWidth();
        // Saves, then calls every registered callback, this table's own included, with this column
        // model as the source.
        columnStates.fireStateChange(getColumnModel());
    }

    /**
     * Column positions (view index by model index, -1 when hidden) and widths (by model index),
     * shared by the tables with one key and saved in the user interface configuration.
     */
    static final class ColumnStates {
        private final String key;
        int[] positions;
        double[] sizes;
        private final Set<ColumnModelCallback> callbacks = Collections.newSetFromMap(new WeakHashMap<ColumnModelCallback, Boolean>());

        private ColumnStates(String key) {
            this.key = key;
        }

        /**
         * Locks on the class, so two tables asking for a new key at once share one instance.
         */
        static synchronized ColumnStates forKey(String key) {
            ColumnStates states = STATES.get(key);
            if (states == null) {
                states = new ColumnStates(key);
                states.load();
                STATES.put(key, states);
            }
            return states;
        }

        boolean isInitialised() {
            return positions != null;
        }

        /**
         * Takes the positions and widths from the table as it is now.
         */
        void init(MemoryJTable table) {
            int count = table.getModel().getColumnCount();
            positions = new int[count];
            sizes = new double[count];
            // Columns not in the view keep -1, which marks them hidden.
            Arrays.fill(positions, -1);
            TableColumnModel columnModel = table.getColumnModel();
            for (int i = 0; i < columnModel.getColumnCount(); i++) {
                TableColumn column = columnModel.getColumn(i);
                positions[column.getModelIndex()] = i;
                sizes[column.getModelIndex()] = column.getWidth();
            }
        }

        void addCallback(ColumnModelCallback callback) {
            callbacks.add(callback);
        }

        /**
         * Saves the states and tells the other tables with this key, which then show them.
         */
        void fireStateChange(TableColumnModel source) {
            save();
            // Loops over a copy, so the weak set can change while the callbacks run.
            for (ColumnModelCallback callback : new ArrayList<ColumnModelCallback>(callbacks)) {
                callback.accept(source);
            }
        }

        void clear() {
            // Both arrays are nulled, so isInitialised is false until the next init or load.
            positions = null;
            sizes = null;
            UserInterfaceConfiguration configuration = configuration();
            if (configuration != null) {
                configuration.setProperty(key, null);
            }
        }

        private static UserInterfaceConfiguration configuration() {
            CharlesContext ctx = CharlesContext.getInstance();
            // With no context or configuration, nothing is loaded or saved and the layout lives
            // only in memory.
            return ctx != null && ctx.getConfiguration() != null ? ctx.getConfiguration().getUserInterfaceConfiguration() : null;
        }

        /**
         * Stored as "positions;widths", each a comma-separated list by model index.
         */
        private void save() {
            UserInterfaceConfiguration configuration = configuration();
            if (configuration == null || positions == null) {
                return;
            }
            // Positions [0,-1,1] with widths [120.0,0.0,80.0] are stored as "0,-1,1;120,0,80".
            // Widths are truncated to int.
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < positions.length; i++) {
                value.append(i > 0 ? "," : "").append(positions[i]);
            }
            value.append(';');
            for (int i = 0; i < sizes.length; i++) {
                value.append(i > 0 ? "," : "").append((int) sizes[i]);
            }
            configuration.setStringProperty(key, value.toString());
        }

        private void load() {
            UserInterfaceConfiguration configuration = configuration();
            String value = configuration != null ? configuration.getStringProperty(key, null) : null;
            if (value == null) {
                return;
            }
            // Anything other than exactly one ';' is ignored.
            String[] parts = value.split(";");
            if (parts.length != 2) {
                return;
            }
            String[] p = parts[0].split(",");
            String[] s = parts[1].split(",");
            // Lists of unequal length are ignored. Their length against the model is checked only
            // in restoreColumnStates.
            if (p.length != s.length) {
                return;
            }
            try {
                int[] newPositions = new int[p.length];
                double[] newSizes = new double[s.length];
                for (int i = 0; i < p.length; i++) {
                    newPositions[i] = Integer.parseInt(p[i]);
                    newSizes[i] = Integer.parseInt(s[i]);
                }
                // Set only after every number has parsed, so a damaged value leaves the states
                // uninitialised.
                positions = newPositions;
                sizes = newSizes;
            } catch (NumberFormatException e) {
                // a damaged value is ignored, and the table starts from its default layout
            }
        }
    }
}
