/*
 * Shows a tree model as a table in which one column draws a JTree and the others show per-node
 * values. The adapter table model turns each visible tree row into a table row by asking the tree
 * for the path at that row. Expanding, collapsing or changing the model triggers a deferred full
 * table refresh. One selection model serves both widgets: the table uses the list selection model
 * inside the tree's selection model, and flags on it stop the two directions of syncing from
 * feeding back. Mouse events on the tree column are passed on to the tree so its handles work, and
 * a tree-cell editor is placed after the node's icon.
 */
package com.xk72.charles.gui.lib.treetable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A table whose tree column (the column of class <code>TreeTableModel.class</code>) draws a JTree,
 * so rows can be expanded and collapsed, while the other columns show the values the
 * {@link TreeTableModel} gives for each node. The tree and the table share one selection.
 */
public class JTreeTable extends JTable {

    /**
     * This single JTree does both jobs for the tree column: it draws the column, and it holds the
     * expansion state that decides the table's row count.
     */
    protected TreeTableCellRenderer tree;
    private final TreeTableModel treeTableModel;
    /**
     * Kept as a field so the adapter's deferred refresh can reach it to suspend and then restore
     * the row selection.
     */
    private final ListToTreeSelectionModelWrapper selectionWrapper;

    public JTreeTable(TreeTableModel treeTableModel) {
        super();
        this.treeTableModel = treeTableModel;

        // The tree must exist before the adapter is built, because the adapter's constructor
        // registers an expansion listener on it.
        tree = new TreeTableCellRenderer(treeTableModel);
        super.setModel(new TreeTableModelAdapter());

        // the table's row selection drives the tree's path selection
        selectionWrapper = new ListToTreeSelectionModelWrapper();
        // The table takes its row selection from the list selection model held inside the tree's
        // selection model, so both widgets read one set of row indices.
        tree.setSelectionModel(selectionWrapper);
        setSelectionModel(selectionWrapper.getListSelectionModel());

        // Only columns whose class is TreeTableModel.class get the tree renderer and the tree
        // editor; every other column keeps the table's defaults.
        setDefaultRenderer(TreeTableModel.class, tree);
        setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());

        // The tree is painted shifted by visibleRow times the row height, so this only matches the
        // cell's y when rows are flush, with no gaps and no grid between them.
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));

        // A tree row height below 1 means the tree has no fixed row height, which the shift
        // arithmetic cannot use. The table then gets 18, and the override below pushes it to the
        // tree: the table is set to 18, the tree's height is 0, which differs, so the tree is set
        // to 18, which now matches the table, and the calls stop.
        if (tree.getRowHeight() < 1) {
            setRowHeight(18);
        }
    }

    @Override
    public void updateUI() {
        // JTable's constructor calls updateUI before the tree field is assigned, hence the null
        // check. The tree is only a renderer and not a child component, so it has to be updated
        // here explicitly.
        super.updateUI();
        if (tree != null) {
            tree.updateUI();
        }
    }

    public JTree getTree() {
        return tree;
    }

    public TreeSelectionModel getTreeSelectionModel() {
        return tree.getSelectionModel();
    }

    public TreeTableModel getTreeTableModel() {
        return treeTableModel;
    }

    /**
     * While the tree column is edited the row reports as not being edited, so the table still
     * paints the tree (handles and icons) beside the editor.
     */
    @Override
    public int getEditingRow() {
        return isTreeColumn(editingColumn) ? -1 : editingRow;
    }

    @Override
    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        // The inequality check, together with the same check in the tree's override, stops the two
        // setters from calling each other forever.
        if (tree != null && tree.getRowHeight() != rowHeight) {
            tree.setRowHeight(getRowHeight());
        }
    }

    @Override
    public void sizeColumnsToFit(int resizingColumn) {
        super.sizeColumnsToFit(resizingColumn);
        // Once the column widths change, the tree editor is placed again so that it starts after
        // the handle and icon rather than covering them.
        if (getEditingColumn() != -1 && isTreeColumn(editingColumn)) {
            placeTreeEditor(editingRow, editingColumn);
        }
    }

    /**
     * Mouse presses on the tree column go to the tree first, so clicks on a handle expand or
     * collapse the row. A cell is then edited only where the model allows it.
     */
    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        // Example: a single left click with no modifiers is always forwarded. A double click on an
        // editable tree cell is not forwarded, so the row is not toggled. A double click on a
        // non-editable cell is forwarded. Clicks with Shift, Ctrl, Meta or Alt held are left to
        // the table alone.
        if (e instanceof MouseEvent && isTreeColumn(column)) {
            MouseEvent me = (MouseEvent) e;
            // a multi-click on an editable cell starts editing instead of toggling the row
            if (SwingUtilities.isLeftMouseButton(me) && (me.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) == 0
                    && (me.getClickCount() < 2 || !isCellEditable(row, column))) {
                forwardToTree(me, column);
            }
        }

        // For the tree column, a mouse event reaches TreeTableCellEditor.isCellEditable, which
        // refuses it. So this is true there only for keyboard or event-less requests that the
        // model allows.
        boolean editing = super.editCellAt(row, column, e);
        if (editing && isTreeColumn(column)) {
            // The editor first gets the whole cell from the table; here it is narrowed, and the
            // cell is repainted so the tree shows beside it.
            placeTreeEditor(row, column);
            repaint(getCellRect(row, column, false));
        }
        return editing;
    }

    private void forwardToTree(MouseEvent me, int column) {
        // The tree is laid out at y 0 and is as tall as the table, so only x needs to be made
        // column-relative. Example: if the column starts at x 120, a click at 150 reaches the tree
        // at x 30.
        int x = me.getX() - getCellRect(0, column, true).x;
        tree.dispatchEvent(new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiersEx(), x, me.getY(), me.getClickCount(), me.isPopupTrigger(), me.getButton()));
        // The table's real mouse release never reaches the tree, because the tree is not in the
        // component hierarchy, so a matching release is sent to give it a full press and release.
        if (me.getID() == MouseEvent.MOUSE_PRESSED) {
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, me.getWhen(), me.getModifiersEx(), x, me.getY(), me.getClickCount(), me.isPopupTrigger(), me.getButton()));
        }
    }

    /**
     * Moves the editor of a tree cell to the right of the node's handle and icon.
     */
    private void placeTreeEditor(int row, int column) {
        Component editor = getEditorComponent();
        Rectangle cell = getCellRect(row, column, false);
        if (editor == null) {
            return;
        }
        // Example: for a cell at x 100 with width 200 and an offset of 40, the editor gets x 140
        // and width 160. With an offset of 250, x is clamped to 300 and the width is 0.
        int offset = treeTextOffset(row);
        int x = Math.min(cell.x + offset, cell.x + cell.width);
        editor.setBounds(x, cell.y, cell.x + cell.width - x, cell.height);
        editor.validate();
    }

    private int treeTextOffset(int row) {
        // This is null for a row the tree does not show; the offset then stays 0 and the editor
        // covers the whole cell.
        Rectangle bounds = tree.getRowBounds(row);
        if (bounds == null) {
            return 0;
        }
        int offset = bounds.x;
        TreeCellRenderer renderer = tree.getCellRenderer();
        // bounds.x is where the node's label starts, after the indent and the handle. Only for the
        // default renderer are the icon and gap known, so only then is the offset moved on to the
        // text.
        if (renderer instanceof DefaultTreeCellRenderer) {
            DefaultTreeCellRenderer defaultRenderer = (DefaultTreeCellRenderer) renderer;
            Object node = tree.getPathForRow(row).getLastPathComponent();
            Icon icon;
            // The icon is chosen the same way the renderer chooses it: leaf, expanded or
            // collapsed.
            if (treeTableModel.isLeaf(node)) {
                icon = defaultRenderer.getLeafIcon();
            } else if (tree.isExpanded(row)) {
                icon = defaultRenderer.getOpenIcon();
            } else {
                icon = defaultRenderer.getClosedIcon();
            }
            if (icon != null) {
                offset += defaultRenderer.getIconTextGap() + icon.getIconWidth();
            }
        }
        return offset;
    }

    private boolean isTreeColumn(int column) {
        // The range check makes -1 (nothing being edited) and stale column indexes false. The
        // column is a view index, and JTable converts it before asking the model for the class.
        return column >= 0 && column < getColumnCount() && getColumnClass(column) == TreeTableModel.class;
    }

    /**
     * The tree that draws the tree column. It is as tall as the table and is shifted up so that the
     * row being rendered shows in the cell.
     */
    public class TreeTableCellRenderer extends JTree implements TableCellRenderer {

        /**
         * The table row being rendered, set in getTableCellRendererComponent just before the
         * renderer pane calls paint.
         */
        protected int visibleRow;
        protected Border highlightBorder;

        public TreeTableCellRenderer(TreeTableModel model) {
            super(model);
        }

        @Override
        public void updateUI() {
            // After the look and feel changes, the tree's selection colours are taken again from
            // the table's look and feel, so selected tree cells match the rest of the row.
            super.updateUI();
            TreeCellRenderer renderer = getCellRenderer();
            if (renderer instanceof DefaultTreeCellRenderer) {
                DefaultTreeCellRenderer defaultRenderer = (DefaultTreeCellRenderer) renderer;
                defaultRenderer.setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
                defaultRenderer.setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
            }
        }

        @Override
        public void setRowHeight(int rowHeight) {
            // Heights of zero or less are ignored, since the table would reject them and the shift
            // arithmetic needs a fixed height.
            if (rowHeight > 0) {
                super.setRowHeight(rowHeight);
                if (JTreeTable.this.getRowHeight() != rowHeight) {
                    JTreeTable.this.setRowHeight(getRowHeight());
                }
            }
        }

        @Override
        public void setBounds(int x, int y, int w, int h) {
            // Whatever y and height the renderer pane asks for, the tree spans the full table
            // height from y 0. paint then brings the wanted row into the cell; for example, with a
            // row height of 18, row 3 is translated up by 54.
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        @Override
        public void paint(Graphics g) {
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
            if (highlightBorder != null) {
                // The border is drawn at the row's own y in the tree's coordinates, which the
                // translation above puts exactly over the cell.
                highlightBorder.paintBorder(this, g, 0, visibleRow * getRowHeight(), getWidth(), getRowHeight());
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Color background;
            Color foreground;
            if (isSelected) {
                background = table.getSelectionBackground();
                foreground = table.getSelectionForeground();
            } else {
                background = table.getBackground();
                foreground = table.getForeground();
            }
            highlightBorder = null;
            // The editingRow field is read directly, because getEditingRow reports -1 for the tree
            // column. A cell being edited takes the focus-cell colours and no border. A focused
            // cell that is not being edited gets the focus border, plus the focus colours if it is
            // editable.
            if (editingRow == row && getEditingColumn() == column) {
                background = UIManager.getColor("Table.focusCellBackground");
                foreground = UIManager.getColor("Table.focusCellForeground");
            } else if (hasFocus) {
                highlightBorder = UIManager.getBorder("Table.focusCellHighlightBorder");
                if (isCellEditable(row, column)) {
                    background = UIManager.getColor("Table.focusCellBackground");
                    foreground = UIManager.getColor("Table.focusCellForeground");
                }
            }

            visibleRow = row;
            // Background and colours are set anew for every cell, because one tree instance
            // renders every row.
            setBackground(background);

            TreeCellRenderer renderer = getCellRenderer();
            if (renderer instanceof DefaultTreeCellRenderer) {
                DefaultTreeCellRenderer defaultRenderer = (DefaultTreeCellRenderer) renderer;
                // The tree's selection mirrors the table's rows, so the renderer uses its
                // selection colour pair exactly when isSelected is true, and setting that pair is
                // enough.
                if (isSelected) {
                    defaultRenderer.setTextSelectionColor(foreground);
                    defaultRenderer.setBackgroundSelectionColor(background);
                } else {
                    defaultRenderer.setTextNonSelectionColor(foreground);
                    defaultRenderer.setBackgroundNonSelectionColor(background);
                }
            }
            return this;
        }
    }

    /**
     * Text editor for the tree column. Mouse clicks never start it (they expand and collapse);
     * the keyboard does, where the model allows editing.
     */
    public class TreeTableCellEditor extends DefaultCellEditor {

        public TreeTableCellEditor() {
            super(new JTextField());
        }

        @Override
        public boolean isCellEditable(EventObject e) {
            // A null event, as from editCellAt(row, column), passes this test, so keyboard and
            // programmatic edits can start where the model allows them.
            return !(e instanceof MouseEvent);
        }
    }

    /**
     * Presents the visible rows of the tree as table rows. Expanding or collapsing a row, or a
     * change in the model, refreshes the table once the tree has caught up.
     */
    private class TreeTableModelAdapter extends AbstractTableModel {

        TreeTableModelAdapter() {
            // A table refresh is needed whenever the tree's visible rows change; expanding and
            // collapsing change them.
            tree.addTreeExpansionListener(new TreeExpansionListener() {
                @Override
                public void treeExpanded(TreeExpansionEvent event) {
                    delayedFireTableDataChanged();
                }

                @Override
                public void treeCollapsed(TreeExpansionEvent event) {
                    delayedFireTableDataChanged();
                }
            });

            // Each kind of model change is handled the same way, by a full deferred refresh rather
            // than finer row events.
            treeTableModel.addTreeModelListener(new TreeModelListener() {
                @Override
                public void treeNodesChanged(TreeModelEvent e) {
                    delayedFireTableDataChanged();
                }

                @Override
                public void treeNodesInserted(TreeModelEvent e) {
                    delayedFireTableDataChanged();
                }

                @Override
                public void treeNodesRemoved(TreeModelEvent e) {
                    delayedFireTableDataChanged();
                }

                @Override
                public void treeStructureChanged(TreeModelEvent e) {
                    delayedFireTableDataChanged();
                }
            });
        }

        @Override
        public int getColumnCount() {
            return treeTableModel.getColumnCount();
        }

        @Override
        public String getColumnName(int column) {
            return treeTableModel.getColumnName(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return treeTableModel.getColumnClass(column);
        }

        @Override
        public int getRowCount() {
            // The table has exactly as many rows as the tree currently shows, so collapsed
            // children are not rows.
            return tree.getRowCount();
        }

        private Object nodeForRow(int row) {
            TreePath treePath = tree.getPathForRow(row);
            // A row outside the tree's current rows gives null, for example in the gap before a
            // deferred refresh. The callers below then return null, false or do nothing.
            return treePath != null ? treePath.getLastPathComponent() : null;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Object node = nodeForRow(row);
            return node != null ? treeTableModel.getValueAt(node, column) : null;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            Object node = nodeForRow(row);
            return node != null && treeTableModel.isCellEditable(node, column);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            Object node = nodeForRow(row);
            if (node != null) {
                treeTableModel.setValueAt(value, node, column);
            }
        }

        /**
         * Runs after the tree has processed the same event, so the row count is current. The
         * table would drop its selection on a full refresh; the tree's selection is kept and
         * copied back to the table's rows instead.
         */
        private void delayedFireTableDataChanged() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // With the flag set, the list-selection events raised by the refresh are not
                    // turned into tree paths, so the tree keeps its selected paths.
                    selectionWrapper.updatingListSelectionModel = true;
                    try {
                        fireTableDataChanged();
                    } finally {
                        selectionWrapper.updatingListSelectionModel = false;
                    }
                    // This must come after the flag is cleared, because the overridden
                    // resetRowSelection does nothing while the flag is set. It rewrites the table
                    // rows from the kept tree paths.
                    selectionWrapper.resetRowSelection();
                }
            });
        }
    }

    /**
     * The tree's selection model, kept in step with the table's row selection model.
     */
    private class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel {

        /**
         * True while either direction of syncing is in progress; each direction checks it and then
         * sets it, so neither can start the other.
         */
        boolean updatingListSelectionModel;

        ListToTreeSelectionModelWrapper() {
            getListSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    updateSelectedPathsFromSelectedRows();
                }
            });
        }

        ListSelectionModel getListSelectionModel() {
            // The list selection model is inherited from DefaultTreeSelectionModel; the table uses
            // this same instance as its selection model.
            return listSelectionModel;
        }

        @Override
        public void resetRowSelection() {
            if (!updatingListSelectionModel) {
                updatingListSelectionModel = true;
                try {
                    // The superclass rewrites the list selection from the tree paths, which fires
                    // list events. The flag keeps those events from being turned back into paths.
                    super.resetRowSelection();
                } finally {
                    updatingListSelectionModel = false;
                }
            }
        }

        private void updateSelectedPathsFromSelectedRows() {
            if (!updatingListSelectionModel) {
                updatingListSelectionModel = true;
                try {
                    List<TreePath> paths = new ArrayList<TreePath>();
                    // Only rows from min to max are checked. Example: with rows 1 and 3 selected,
                    // rows 1, 2 and 3 are looked at and only 1 and 3 are added. Rows the tree has
                    // no path for are skipped.
                    int min = listSelectionModel.getMinSelectionIndex();
                    int max = listSelectionModel.getMaxSelectionIndex();
                    if (min != -1 && max != -1) {
                        for (int row = min; row <= max; row++) {
                            if (listSelectionModel.isSelectedIndex(row)) {
                                TreePath selPath = tree.getPathForRow(row);
                                if (selPath != null) {
                                    paths.add(selPath);
                                }
                            }
                        }
                    }
                    // If no row is selected, or none of the selected rows maps to a path, the tree
                    // selection is cleared.
                    if (paths.isEmpty()) {
                        clearSelection();
                    } else {
                        setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
                    }
                } finally {
                    updatingListSelectionModel = false;
                }
            }
        }
    }
}
