package com.xk72.charles.gui.navigator;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.session.tables.ByteSize;
import com.xk72.charles.gui.session.tables.DateTimeTableCellRenderer;
import com.xk72.charles.gui.session.tables.DurationTableCellRenderer;
import com.xk72.charles.gui.session.tables.HighlightTableCellRenderer;
import com.xk72.charles.gui.session.tables.ResponseCodeTableCellRenderer;
import com.xk72.charles.gui.session.tables.SizeTableCellRenderer;
import com.xk72.charles.gui.session.tables.TransactionField;
import com.xk72.charles.gui.session.tables.TransactionIconTableCellRenderer;
import com.xk72.charles.gui.session.tables.YesNoTableCellRenderer;
import com.xk72.charles.model.Transaction;

import java.awt.Point;
import java.lang.reflect.Array;
import java.util.Date;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Table-backed navigator: one row per item, read from the table model's column -1.
 */
public abstract class NavigatorTableBase<T> extends Navigator<T> implements ListSelectionListener
{
    /** Sample cell values that the fixed columns are sized to fit. */
    static final Object STATUS_PROTOTYPE = Integer.valueOf(999);
    /**
     * Taken once when the class loads. Only the length of its formatted text matters for the
     * width.
     */
    static final Object REQUEST_TIME_PROTOTYPE = new Date();
    static final Object DURATION_PROTOTYPE = Long.valueOf(99999L);
    /**
     * A six-digit byte count, so sizes up to that many digits fit without widening.
     */
    static final Object SIZE_PROTOTYPE = new ByteSize(999999L);

    /** The columns that share the width left over by the others, and their shares. */
    static final int[] COLUMN_LAYOUT = { TransactionField.HOST.ordinal(), TransactionField.PATH.ordinal() };
    /**
     * The shares follow the order of COLUMN_LAYOUT and add up to 1. For example, 1000 pixels left
     * over give host 350 and path 650.
     */
    static final float[] COLUMN_LAYOUT_DEFAULTS = { 0.35f, 0.65f };

    /**
     * Column indexes here are TransactionField ordinals, the same indexes that layoutColumns
     * sizes.
     */
    private static final TransactionField[] FIXED_WIDTH_FIELDS = {
            TransactionField.ICON, TransactionField.HTTP_STATUS, TransactionField.HTTP_METHOD,
            TransactionField.REQUEST_TIME, TransactionField.DURATION, TransactionField.TOTAL_SIZE };

    protected final JTable table;

    private final TableNavigatorModel<T> navigatorModel;
    private final Class<T> itemType;

    public NavigatorTableBase(TableNavigatorModel<T> navigatorModel, Class<T> itemType)
    {
        super(navigatorModel);

        this.navigatorModel = navigatorModel;
        this.itemType = itemType;

        // Sized to the full enum, so every field has a flag; fields not listed stay false.
        boolean[] fixedWidthColumns = new boolean[TransactionField.values().length];
        for (TransactionField field : FIXED_WIDTH_FIELDS)
        {
            fixedWidthColumns[field.ordinal()] = true;
        }

        table = new NavigatorTable(this, navigatorModel.getTableModel(), fixedWidthColumns, navigatorModel.getRowSorter(), "SessionSequenceView.TABLE_COLUMN_STATES");
        TableUtils.setupTable(table);

        // Object is the fallback for classes with no renderer of their own. Every Integer column
        // is drawn as a response code and every Long column as a duration.
        table.setDefaultRenderer(Object.class, new HighlightTableCellRenderer());
        table.setDefaultRenderer(Transaction.class, new TransactionIconTableCellRenderer());
        table.setDefaultRenderer(Integer.class, new ResponseCodeTableCellRenderer());
        table.setDefaultRenderer(Date.class, new DateTimeTableCellRenderer());
        table.setDefaultRenderer(Long.class, new DurationTableCellRenderer());
        table.setDefaultRenderer(ByteSize.class, new SizeTableCellRenderer());
        table.setDefaultRenderer(Boolean.class, new YesNoTableCellRenderer());

        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getSelectionModel().addListSelectionListener(this);

        // Stored on the component so the navigator can be found again from the table alone, for
        // example during drag and drop.
        table.putClientProperty("charles.Navigator", this);

        table.setDragEnabled(true);
        // Drops land between rows, not on them.
        table.setDropMode(DropMode.INSERT_ROWS);
    }

    @Override
    public final JComponent getComponent()
    {
        return table;
    }

    /**
     * The item shown in a view row; column -1 of the model gives the row's item itself.
     */
    @SuppressWarnings("unchecked")
    private T getItem(int row)
    {
        // The row is a view index. JTable maps it through the sorter to the model row and passes
        // column -1 through unchanged.
        return (T)table.getValueAt(row, -1);
    }

    @Override
    public final T getItemAt(int x, int y)
    {
        int row = table.rowAtPoint(new Point(x, y));
        // rowAtPoint gives -1 for a point below or outside the rows.
        return row != -1 ? getItem(row) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T[] getSelectedNodes()
    {
        // Null, never an empty array, when nothing is selected.
        int[] rows = table.getSelectedRows();
        if (rows.length == 0)
        {
            return null;
        }

        // An array of the real item type, so callers can keep it as their own element type; an
        // Object array would fail their cast.
        T[] items = (T[])Array.newInstance(itemType, rows.length);
        for (int i = 0; i < rows.length; i++)
        {
            items[i] = getItem(rows[i]);
        }
        return items;
    }

    @Override
    public final void selectAt(int x, int y)
    {
        int row = table.rowAtPoint(new Point(x, y));

        // Leaves an existing multiple selection intact when the point is already inside it.
        if (row != -1 && !table.isRowSelected(row))
        {
            table.setRowSelectionInterval(row, row);
        }
    }

    private int viewRowOf(T item)
    {
        int index = navigatorModel.indexOf(item);
        // indexOf gives a model index, which is converted to the sorted view. A row that the
        // sorter filters out also yields -1.
        return index != -1 ? table.convertRowIndexToView(index) : -1;
    }

    @Override
    public final boolean select(T item)
    {
        int row = viewRowOf(item);
        // Only the last item asked for is kept pending, and only while it is not found.
        pendingSelection.setItem(row == -1 ? item : null);
        if (row != -1)
        {
            table.setRowSelectionInterval(row, row);
            // Scrolled later, after the table has laid out any rows just inserted.
            SwingUtilities.invokeLater(new ScrollRowLaterTask(this, row));
            return true;
        }
        else
        {
            // The pending item is set before these tasks run, so if a task makes the model insert
            // the item, the pending selection can pick it up.
            taskRegistry.executeAll(item);
        }

        return false;
    }

    @Override
    public final boolean select(T[] items)
    {
        boolean selected = false;

        // Items with no row are skipped; the result is true if at least one item was selected.
        table.clearSelection();

        for (T item : items)
        {
            int row = viewRowOf(item);
            if (row != -1)
            {
                table.addRowSelectionInterval(row, row);
                // Scrolls at once for each row found, unlike select(T), which waits for layout.
                new ScrollRowTask(this, row).run();

                selected = true;
            }
        }

        return selected;
    }

    @Override
    public void valueChanged(ListSelectionEvent event)
    {
        // Events sent while the user is still dragging the selection are skipped. Only the settled
        // selection is reported.
        if (!event.getValueIsAdjusting())
        {
            notifySelectionChanged();
        }
    }

    /**
     * The sample value a column of this class is sized to fit.
     */
    private Object getPrototype(Class<?> columnClass)
    {
        if (Integer.class.equals(columnClass))
        {
            return STATUS_PROTOTYPE;
        }
        else if (Date.class.equals(columnClass))
        {
            return REQUEST_TIME_PROTOTYPE;
        }
        else if (Long.class.equals(columnClass))
        {
            return DURATION_PROTOTYPE;
        }
        else if (ByteSize.class.equals(columnClass))
        {
            return SIZE_PROTOTYPE;
        }
        else if (Boolean.class.equals(columnClass))
        {
            return Boolean.FALSE;
        }
        // Any other class is measured with an empty string, so its header text usually sets the
        // width.
        return "";
    }

    /**
     * NavigatorTable cannot call the private method, so it reaches it through this package-level
     * bridge.
     */
    static Object getPrototype(NavigatorTableBase<?> owner, Class<?> columnClass)
    {
        return owner.getPrototype(columnClass);
    }
}
