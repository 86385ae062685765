/*
 * Adds editing to the decoded AMF tree table, for AmfValueCell nodes only: column 0 renames a
 * node, column 1 changes the value's type and column 2 changes the value. isCellEditable limits
 * each column to the value kinds that setValueAt can handle. setValueAt changes the cell in place,
 * converting typed strings with TypeConverter and carrying the old value over when the type
 * changes. Failures are reported through the application error display rather than thrown to the
 * table.
 */
package com.xk72.charles.gui.transaction.editors.amf;

import com.xk72.amf.AMFTypedObject;
import com.xk72.amf.AmfDate;
import com.xk72.amf.AmfUndefined;
import com.xk72.amf.StringValue;
import com.xk72.amf.TypedValue;
import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.transaction.editors.EditorException;
import com.xk72.charles.gui.transaction.viewers.amf.DecodeResult;
import com.xk72.charles.gui.transaction.viewers.amf.NamedNode;
import com.xk72.charles.gui.transaction.viewers.amf.AmfValueCell;
import com.xk72.util.ConversionException;
import com.xk72.util.TypeConverter;

import java.text.ParseException;
import java.util.Date;

/**
 * The AMF tree table model has two main functions, editing the values in the tree table, and processing
 * changes.
 */
public final class AMFTreeTableModel extends DecodeResult {
    
    public AMFTreeTableModel(Object aRoot) {
        super(aRoot);
    }
    
    @Override
    public final boolean isCellEditable(Object node, int column) {
        // Only AmfValueCell cells can be edited: column 2 is the value, column 1 the type name,
        // column 0 the node name.
        if (node instanceof AmfValueCell) {
            // check if node is a Cell
            AmfValueCell cell = (AmfValueCell) node;
            if (column == 2) {
                // check that the value can be edit
                Object value = cell.getValue();
                // Typed objects count as editable because setValueAt takes their column 2 text as
                // a new class name, not as a value.
                if (value instanceof StringValue || value instanceof AmfDate || value instanceof String 
                        || value instanceof Number || value instanceof Boolean || value instanceof AMFTypedObject) {
                    return true;
                }
            }
            else if (column == 1) {
                // check that the type can be changed
                if (cell.isTypeEditable()) {
                    Object value = cell.getValue();
                    // A null value may take a type, so an empty cell can be given any of the type
                    // names offered by the type combo.
                    if (value == null 
                            || value instanceof TypedValue || value instanceof String 
                            || value instanceof Number || value instanceof Boolean) {
                        return true;
                    }
                }
	        }
	        else if (column == 0 && node instanceof NamedNode && ((NamedNode) node).isNameEditable()) {
		        // Renaming needs both a NamedNode and its own permission; nodes that are not
		        // AmfValueCell never reach this check.
		        return true;
            }
        }
        return false;
    }
    
    @Override
    public final void setValueAt(Object aValue, Object node, int column) {
        if (node instanceof AmfValueCell) {
            if (column == 2) {
                AmfValueCell cell = (AmfValueCell) node;
                Object oldValue = cell.getValue();
                if (oldValue instanceof AMFTypedObject) {
                    // Typed objects are edited through their class name
                    AMFTypedObject t = (AMFTypedObject) oldValue;
                    // The edited text becomes the class name; the object's contents are not
                    // touched.
                    t.getClassDefinition().setClassName((String) aValue);
                } else {
                    try {
                        // Only strings with a known target type are converted, e.g. "3.5" for a
                        // Double cell; other values, or any value when the type is null, are
                        // stored as given.
                        Class targetClass = cell.getValueType();
                        if (aValue instanceof String && targetClass != null) {
                            // Attempt to convert the string to the desired type
                            try {
                                aValue = TypeConverter.convert((String) aValue, targetClass);
                            } catch (ConversionException e) {
                                // The cause is unwrapped so the ParseException test in the catch
                                // below can see a format error.
                                throw new EditorException("Failed to convert to the correct type", e.getCause() != null ? e.getCause() : e);
                            }
                        }
                        cell.setValue(aValue);
                    } catch (EditorException e) {
                        // Format errors report what failed to parse; any other failure gets the
                        // general message.
                        if (e.getCause() != null && e.getCause() instanceof ParseException) {
                            CharlesContext.getInstance().error("The value is not in the correct format: " + e.getCause().getMessage());
                        } else {
                            CharlesContext.getInstance().error("An error occurred updating the value: " + e.getMessage());
                        }
                    }
                }
	        }
	        else if (column == 1) {
                boolean shouldUpdate;
                // Column 1 shows the current type name, so choosing the same name again, such as
                // Number for a Number cell, leaves the cell untouched; a null on either side
                // always counts as a change.
                String oldValue = (String) getValueAt(node, column);
		        if (oldValue == null || aValue == null || !oldValue.equals(aValue)) {
                    shouldUpdate = true;
                }
                else {
                    shouldUpdate = false;
                }
                if (shouldUpdate) {
                    AmfValueCell cell = (AmfValueCell) node;
                    Object oldVal = cell.getValue();
                    // A name outside the six handled below matches no branch and changes nothing.
                    try {
                        // Null clears both value and type, so the value type is null afterwards
                        // and later column 2 text is stored without conversion.
                        if (aValue == null || aValue.equals("Null")) {
                            cell.setValue(null);
                            cell.setValueType(null);
                        }
                        else if (aValue.equals("Undefined")) {
                            cell.setValue(new AmfUndefined());
                            cell.setValueType(AmfUndefined.class);
                        }
                        else if (aValue.equals("Boolean")) {
                            if (oldVal != null) {
                                // Boolean.valueOf is true only for the text true in any letter
                                // case, so an old value of 1 or yes becomes false.
                                cell.setValue(Boolean.valueOf(oldVal.toString()));
                            }
                            else {
                                cell.setValue(Boolean.FALSE);
                            }
                            cell.setValueType(Boolean.class);
                        }
                        else if (aValue.equals("Number")) {
                            try {
                                if (oldVal != null) {
                                    // The old value's text is parsed, e.g. 42 becomes 42.0; text
                                    // that is not a number, such as abc, falls back to 0.0 in the
                                    // catch.
                                    cell.setValue(Double.valueOf(oldVal.toString()));
                                }
                                else {
                                    cell.setValue(Double.valueOf(0d));
                                }
                            } catch (NumberFormatException ex) {
                                cell.setValue(Double.valueOf(0d));
                            }
                            cell.setValueType(Double.class);
                        }
                        else if (aValue.equals("String")) {
                            if (oldVal != null) {
                                // Any old value keeps its toString text, e.g. the number 42.0
                                // becomes the string "42.0".
                                cell.setValue(oldVal.toString());
                            }
                            else {
                                cell.setValue("");
                            }
                            cell.setValueType(String.class);
                        }
                        else if (aValue.equals("Date")) {
                            if (oldVal != null) {
                                try {
                                    // Old text that cannot be parsed as a date falls back to the
                                    // current date and time.
                                    cell.setValue(AmfDate.valueOf(oldVal.toString()));
                                } catch (ParseException e) {
                                    cell.setValue(new AmfDate(new Date()));
                                }
                            }
                            else {
                                cell.setValue(new AmfDate(new Date()));
                            }
                            cell.setValueType(AmfDate.class);
                        }
                    } catch (EditorException e) {
                        if (e.getCause() != null && e.getCause() instanceof ParseException) {
                            CharlesContext.getInstance().error("The value is not in the correct format: " + e.getCause().getMessage());
                        } else {
                            CharlesContext.getInstance().error("An error occurred updating the value: " + e.getMessage());
                        }
                    }
                }
	        }
	        else if (column == 0 && node instanceof NamedNode) {
                final NamedNode headerNode = (NamedNode) node;
		        // The new name is applied as entered; the cast expects a String from the text
		        // field editor.
		        headerNode.setName((String) aValue);
	        }
        }
    }
}
