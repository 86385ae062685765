/*
 * Answers a tree table's questions about decoded AMF data: the type label, the value column and
 * the children of each row. Each override first unwraps an AmfValueCell to the value it holds and
 * recurses, so a cell and its bare value show and expand the same way. Children are made fresh on
 * each lookup as cells that hold their container plus an index or key. childValueAt and childCount
 * must agree on the numbering, for example headers before bodies in a message.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFArray;
import com.xk72.amf.AMFMixedArray;
import com.xk72.amf.AmfHeader;
import com.xk72.amf.AmfMessage;
import com.xk72.amf.StringValue;
import com.xk72.amf.TypedValue;
import com.xk72.charles.gui.transaction.viewers.lib.ValueTreeTableModel;

import java.util.Iterator;
import java.util.List;

/**
 * Tree table model over a decoded AMF message or value. A message lists its headers, then its
 * bodies; objects and ECMA arrays list their properties in order, and arrays and lists their
 * elements. Each child is an {@link AmfValueCell}, so an editor can write changes back.
 */
public class DecodeResult extends ValueTreeTableModel {

    public DecodeResult(Object root) {
        super(root);
    }

    @Override
    protected String typeName(Object value) {
        if (value instanceof AmfValueCell) {
            Object cellValue = ((AmfValueCell) value).getValue();
            // A cell holding null is labelled "Null" here rather than going to the superclass.
            return cellValue != null ? typeName(cellValue) : "Null";
        }
        if (value instanceof TypedValue) {
            return ((TypedValue) value).getType();
        }
        return super.typeName(value);
    }

    @Override
    protected Object formatValue(Object value) {
        if (value instanceof AmfValueCell) {
            Object cellValue = ((AmfValueCell) value).getValue();
            // A null cell shows an empty value column.
            return cellValue != null ? formatValue(cellValue) : "";
        }
        // Containers show their content as children, not in the value column.
        if (value instanceof AmfMessage || value instanceof AMFMixedArray || value instanceof AMFArray) {
            return null;
        }
        if (value instanceof StringValue) {
            return ((StringValue) value).getValue();
        }
        return super.formatValue(value);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object childValueAt(Object parent, int index) {
        if (parent instanceof AmfValueCell) {
            return childValueAt(((AmfValueCell) parent).getValue(), index);
        } else if (parent instanceof AmfMessage) {
            AmfMessage message = (AmfMessage) parent;
            List<AmfHeader> headers = message.getHeaders();
            // Headers take indexes 0 to h-1 and bodies follow, so with 2 headers and 3 bodies,
            // index 3 gives body 1 and childCount gives 5.
            if (index < headers.size()) {
                return new AmfValueCell.HeaderCell(headers.get(index));
            }
            return new AmfValueCell.BodyCell(message.getBodies().get(index - headers.size()));
        } else if (parent instanceof AMFMixedArray) {
            AMFMixedArray array = (AMFMixedArray) parent;
            // Keys are walked in order on every lookup, so index 2 skips two keys and wraps the
            // third; the index must stay below the key count.
            Iterator<String> keys = array.getKeysInOrder().iterator();
            for (int i = 0; i < index; i++) {
                keys.next();
            }
            return new AmfValueCell.PropertyCell(array, keys.next());
        } else if (parent instanceof AMFArray) {
            // The cell keeps the array and the index instead of the element, so an edit can be
            // written back into the array.
            return new AmfValueCell.ElementCell((AMFArray) parent, index);
        } else if (parent instanceof List) {
            // Any other List is treated as a list of Objects.
            return new AmfValueCell.ListElementCell((List<Object>) parent, index);
        }
        // Values of any other kind have no children, matching the 0 from childCount.
        return null;
    }

    @Override
    protected int childCount(Object parent) {
        if (parent instanceof AmfValueCell) {
            return childCount(((AmfValueCell) parent).getValue());
        } else if (parent instanceof AmfMessage) {
            AmfMessage message = (AmfMessage) parent;
            return message.getHeaders().size() + message.getBodies().size();
        } else if (parent instanceof AMFMixedArray) {
            return ((AMFMixedArray) parent).size();
        } else if (parent instanceof AMFArray) {
            return ((AMFArray) parent).size();
        } else if (parent instanceof List) {
            return ((List<?>) parent).size();
        }
        return 0;
    }
}
