/*
 * Model for the category editor's condition table, with two columns. Field shows the type, plus
 * the header name for the two header types. Condition shows "= " or "!= " followed by the value.
 * newRow supplies a blank condition for the add action.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$CategoryCondition;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;

class HighlightSettingsPanel$ConditionTableModel extends AbstractRowsTableModel<CategoryConfiguration$CategoryCondition> {

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(final int index, final int column) {
        final CategoryConfiguration$CategoryCondition value = rows.get(index);
        switch (column) {
            case 0:
                // For example, a RESPONSE_HEADER condition with name X shows the type's text
                // followed by ": X". A null type, or a type not listed here, gives null.
                if (value.getType() != null) {
                    switch (value.getType()) {
                        case REQUEST_HEADER:
                        case RESPONSE_HEADER:
                            return value.getType().toString() + ": " + value.getName();
                        case REQUEST_METHOD:
                        case RESPONSE_CODE:
                        case TAG:
                            return value.getType().toString();
                        default:
                            break;
                    }
                }
                return null;
            case 1:
                // For example, a negated condition with value 200 shows "!= 200". A null value
                // appears as "null" through string concatenation.
                return (value.isNegate() ? "!= " : "= ") + value.getValue();
            default:
                return null;
        }
    }

    @Override
    public Class<?> getColumnClass(final int column) {
        switch (column) {
            case 0:
                return String.class;
            case 1:
                return String.class;
            default:
                return null;
        }
    }

    @Override
    public String getColumnName(final int column) {
        switch (column) {
            case 0:
                return "Field";
            case 1:
                return "Condition";
            default:
                return null;
        }
    }

    @Override
    public CategoryConfiguration$CategoryCondition newRow() {
        return new CategoryConfiguration$CategoryCondition();
    }
}
