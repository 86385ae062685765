package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;

/**
 * Three-column tree table (Name, Type, Value) over values that may be wrapped in NamedValue
 * layers. Subclasses supply the children of the unwrapped value.
 */
public abstract class ValueTreeTableModel extends AbstractTreeTableModel
// end class definition
{
    public ValueTreeTableModel(Object root)
        // begin constructor
    {
        super(root);
    } // end constructor

    @Override
    public final int getColumnCount()
        // begin method getColumnCount
    {
        return 3;
    } // end method getColumnCount

    @Override
    public final Class<?> getColumnClass(int column)
    // begin method getColumnClass
    {
        switch (column)
        {
            case 0 :
                // Column 0 holds the tree itself, which the tree table recognises by this class.
                return TreeTableModel.class;
            default :
                return String.class;
        }
    } // end method getColumnClass

    @Override
    public final String getColumnName(int column)
        // begin method getColumnName
    {
        if (column == 0)
            return "Name";
        if (column == 1)
            return "Type";
        return "Value";
    } // end method getColumnName

    @Override
    public final Object getValueAt(Object node, int column)
    // begin method getValueAt
    {
        if (column == 0)
            return node;
        Object value = node;
        // Walks nested NamedValues. The first non-null subtitle (Type column) or extra (Value
        // column) found on the way wins; otherwise the innermost plain value is used.
        while (value != null && value instanceof NamedValue)
        {
            NamedValue namedValue = (NamedValue) value;
            if (column == 1 && namedValue.getSubtitle() != null)
                return namedValue.getSubtitle();
            if (column == 2 && namedValue.getExtra() != null)
                return namedValue.getExtra();
            value = namedValue.getValue();
        }
        if (value != null)
            // begin non-null check
        {
            if (column == 1)
                // begin type check
            {
                return typeName(value);
            } // end type check
            else
                // begin value check
            {
                return formatValue(value);
            } // end value check
        } // end non-null check
        else
        // begin null check
        {
            // A null value shows the type "Null" and an empty value cell.
            if (column == 1)
                return "Null";
            return "";
        } // end null check
    } // end method getValueAt

    protected String typeName(Object value)
        // begin method typeName
    {
        if (value instanceof Boolean)
            return "Boolean";
        if (value instanceof String)
            return "String";
        if (value instanceof Integer)
            return "Integer";
        if (value instanceof Long)
            return "Long";
        if (value instanceof Number)
            return "Number";
        if (value instanceof Date)
            return "Date";
        // Any other type shows its fully qualified class name.
        return value.getClass().getName();
    } // end method typeName

    protected Object formatValue(Object value)
        // begin method formatValue
    {
        if (value instanceof Number)
            // begin number check
        {
            if (value instanceof Double)
                // begin NaN check
            {
                Double d = (Double) value;
                if (d.isNaN())
                    return "NaN";
            } // end NaN check
            DecimalFormat formatter = new DecimalFormat();
            formatter.setMinimumFractionDigits(0);
            // No grouping and no fixed fraction length. For example, 1234.5 shows as "1234.5" and
            // 1e6 as "1000000" rather than in scientific notation.
            formatter.setMaximumFractionDigits(Integer.MAX_VALUE);
            formatter.setMinimumIntegerDigits(1);
            formatter.setMaximumIntegerDigits(Integer.MAX_VALUE);
            formatter.setGroupingUsed(false);
            return formatter.format(value);
        } // end number check
        if (value instanceof Collection)
            return null;
        return value.toString();
    } // end method formatValue

    @Override
    public final Object getChild(Object parent, int index)
    // begin method getChild
    {
        // Children come from the innermost wrapped value, so wrapping never adds a tree level of
        // its own.
        Object value = parent;
        while (value instanceof NamedValue)
        {
            NamedValue namedValue = (NamedValue) value;
            value = namedValue.getValue();
        }
        return childValueAt(value, index);
    } // end method getChild

    protected abstract Object childValueAt(Object parent, int index);

    @Override
    public final int getChildCount(Object parent)
        // begin method getChildCount
    {
        Object value = parent;
        while (value instanceof NamedValue)
        {
            NamedValue namedValue = (NamedValue) value;
            value = namedValue.getValue();
        }
        return childCount(value);
    } // end method getChildCount

    protected abstract int childCount(Object parent);

} // end class definition
